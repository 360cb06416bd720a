/*
 * Walks through the app start as a runnable example: MainActivity asks for activation, the
 * activation screen is submitted, its result is fed back, and the loaded page URL and an App/Info
 * bridge reply are printed, not asserted.
 */
package com.syvotia.mobile;

import static org.robolectric.Shadows.shadowOf;

import com.syvotia.mobile.ui.DownloadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The start (stubs/appserver/start.sh): activation against the app-server stand-in, then the app page. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        MainActivity main = BridgeTestSupport.launch(null);
        // Launching MainActivity with no prior activation starts the activation screen for a
        // result, which is picked up here.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // the activation screen comes filled with activation.code from config.properties
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, started.intent).setup().get();
        download.findViewById(R.id.submit_button).performClick();
        // Submission finishes asynchronously; the result code and intent are only read once the
        // activity is finishing.
        BridgeTestSupport.idleUntil(download::isFinishing);
        // Hands the activation result back to MainActivity, which then loads the page.
        shadowOf(main).receiveResult(started.intent, shadowOf(download).getResultCode(), shadowOf(download).getResultIntent());
        System.out.println("WebView loaded: " + shadowOf(BridgeTestSupport.webView(main)).getLastLoadedUrl());
        System.out.println("pxo://App/Info: " + BridgeTestSupport.call(main, "pxo://App/Info?callback=onInfo"));
    }
}
