/*
 * Makes a WebView the whole content and loads the URL from the intent, then, once the page has
 * loaded, runs the optional script by loading it as a javascript: URL.
 */
package com.syvotia.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the "THIRD_PARTY_URL" page in its own WebView. Once the page has loaded, the script in
 * "FUNCTION" (when given) is run in it.
 */
public class DisplayWebViewActivity extends Activity
{
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final String url = getIntent().getStringExtra("THIRD_PARTY_URL");
        final String function = getIntent().getStringExtra("FUNCTION");

        WebView webView = new WebView(this);
        // JavaScript has to be on, or the script passed in would not run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String loadedUrl)
            {
                // onPageFinished fires for every page that finishes loading, so the script also
                // runs after each later navigation in this view.
                if (function != null)
                {
                    view.loadUrl("javascript:" + function);
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(url);
    }
}
