package com.syvotia.mobile;

import static com.syvotia.mobile.BridgeTestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import app.bridge.ApplicationPlugin;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Job 3: the App bridge and the back key; unknown bridges and actions answer -1. */
@RunWith(RobolectricTestRunner.class)
public class AppBridgeTest {

    @Test
    public void infoVersionAndUnknownCalls() throws Exception {
        MainActivity a = BridgeTestSupport.start();
        String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        // opt is used for V so that a missing version comes out as null instead of throwing.
        JSONObject info = new JSONObject(call(a, "pxo://App/Info?callback=cb1"));
        assertEquals("1 ANDROID SYV01 " + version,
            info.get("C") + " " + info.get("P") + " " + info.get("I") + " " + info.opt("V"));
        JSONObject v = new JSONObject(call(a, "pxo://App/Version?callback=cb2"));
        assertEquals("1 " + version, v.get("C") + " " + v.opt("V"));
        // An unknown action and an unknown bridge name both answer {"C":-1}.
        assertEquals("{\"C\":-1}", call(a, "pxo://App/Nope?callback=cb3"));
        assertEquals("{\"C\":-1}", call(a, "pxo://Nobody/Info?callback=cb4"));
    }

    @Test
    public void clearDeletesTheAppFiles() {
        MainActivity a = BridgeTestSupport.start();
        File index = new File(a.getDir("application", 0), "index.html");
        assertTrue(index.exists());
        // Clear replies at once with C 1 and deletes the stored page.
        assertEquals("{\"C\":1}", call(a, "pxo://App/Clear?callback=cb"));
        assertFalse(index.exists());
    }

    @Test
    public void downloadOpensTheDownloadScreenInUrlMode() {
        MainActivity a = BridgeTestSupport.start();
        String url = "http://127.0.0.1:1/app/index.html?v=2";
        // No immediate reply: Download waits for the started activity's result. U is encoded so
        // its own query survives, and the app appends native=true to it.
        assertNull(call(a, "pxo://App/Download?callback=dl&U=" + Uri.encode(url)));
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(url + "&native=true", started.intent.getStringExtra("url"));
        assertTrue(started.intent.getBooleanExtra("CLOSE_ON_END", false));
        // RESULT_FIRST_USER is neither OK nor CANCELED, and the bridge reports it as -1.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_FIRST_USER, null);
        assertEquals("{\"C\":-1}", BridgeTestSupport.lastReply(a));

        // Without U no url extra is sent.
        call(a, "pxo://App/Download?callback=dl2");
        started = shadowOf(a).getNextStartedActivityForResult();
        assertNull(started.intent.getStringExtra("url"));
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
        // the new app page is loaded over the page that asked
        assertTrue(shadowOf(BridgeTestSupport.webView(a)).getLastLoadedUrl().endsWith("/index.html"));
    }

    @Test
    public void backKeyRunsThePageHandlerElseAsksToExit() {
        MainActivity a = BridgeTestSupport.start();
        ShadowWebView web = shadowOf(BridgeTestSupport.webView(a));
        ApplicationPlugin app = (ApplicationPlugin) web.getJavascriptInterface("ApplicationExtensions");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A handler name makes back load javascript:name(); an empty name clears it.
        app.setBackHandler("goBack");
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("javascript:goBack();", web.getLastLoadedUrl());

        app.setBackHandler("");
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.title_business_exit), shadowOf(exit).getTitle().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect is posted to the main looper, so idling lets the activity finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
