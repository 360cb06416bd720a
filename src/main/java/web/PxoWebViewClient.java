package web;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bridge.BridgeRegistry;

/**
 * Hands the page's pxo: calls to the bridges; other URLs load normally.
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
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // MainActivity.onDestroy sets it back to false
        PreferenceManager.getDefaultSharedPreferences(this.activity.getBaseContext()).edit().putBoolean("page_finish_loaded_prefs", true).apply();
    }
}
