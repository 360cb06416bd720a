/*
 * Turns the WebView's 0 to 100 progress into the window's progress feature value for the activity;
 * for example 45 becomes 4500.
 */
package web;

import android.app.Activity;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the page's loading progress in the window's progress bar.
 */
public class PxoWebChromeClient extends WebChromeClient {
    private final Activity activity;

    public PxoWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // the window progress runs from 0 to 10000
        this.activity.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
    }
}
