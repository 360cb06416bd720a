/*
 * Routes each navigation: a URL with the pxo: scheme goes to the bridge registry and is not
 * loaded. When any page other than the bundled loading page finishes, a preference flag is set.
 * When the loading page finishes, the downloaded application index, if present, goes through the
 * WebSQL polyfill step and is then loaded in its place.
 */
package web;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import app.bridge.WebSqlBridge;
import app.download.SandboxFiles;
import bridge.BridgeRegistry;

/**
 * Hands the page's pxo: calls to the bridges; other URLs load normally. Once the loading page has
 * finished, the stored app page is loaded when there is one.
 */
public class PxoWebViewClient extends WebViewClient {
    private final BridgeRegistry bridgeRegistry;
    private final Activity activity;

    public PxoWebViewClient(BridgeRegistry bridgeRegistry, Activity activity) {
        this.bridgeRegistry = bridgeRegistry;
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && url.startsWith("pxo:")) {
            this.bridgeRegistry.dispatch(view, url);
            // Returning true tells the WebView not to load the URL itself; a null URL falls
            // through to normal loading.
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (!"file:///android_asset/www/loading.html".equals(url)) {
            PreferenceManager.getDefaultSharedPreferences(this.activity).edit().putBoolean("page_finish_loaded_prefs", true).apply();
            return;
        }
        File indexFile = SandboxFiles.getInstance().getFile("application", "index.html");
        // Without a downloaded index, the loading page stays on screen.
        if (indexFile.exists()) {
            WebSqlBridge.injectWebSqlPolyfill(indexFile);
            view.loadUrl("file://" + indexFile.getAbsolutePath());
        }
    }
}
