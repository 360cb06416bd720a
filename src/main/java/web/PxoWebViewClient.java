package web;

import android.app.Activity;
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
}
