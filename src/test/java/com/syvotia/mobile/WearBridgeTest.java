/*
 * Checks both directions of the Wear bridge. Page calls made through pxo must appear as messages
 * recorded by Watch, each with a path and "::"-joined fields. Messages delivered to WearListener
 * must become a javascript: URL that calls the matching Wear function in the page. The
 * WearExtensions JavaScript interface is checked as well.
 */
package com.syvotia.mobile;

import static com.syvotia.mobile.BridgeTestSupport.call;
import static com.syvotia.mobile.OtherAppsBridgeTest.pxo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.bridge.WearBridge;

import com.google.android.gms.wearable.MessageEvent;
import com.syvotia.mobile.wear.WearListener;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import wear.Watch;

/** The Wear bridge sends the page's messages to the watch; the watch's messages reach the page. */
@RunWith(RobolectricTestRunner.class)
public class WearBridgeTest {

    /** The last n messages the watch received, oldest first. */
    private static String lastSent(int n) {
        // Watch keeps every message received, so callers read only the trailing n; fewer than n
        // recorded makes subList throw.
        List<Watch.Message> all = Watch.getReceived();
        StringBuilder sent = new StringBuilder();
        for (Watch.Message m : all.subList(all.size() - n, all.size())) {
            sent.append(m.path).append(' ').append(m.text).append('\n');
        }
        return sent.toString();
    }

    @Test
    public void pageMessagesReachTheWatch() {
        MainActivity a = BridgeTestSupport.start();
        // Every Wear call returns null, having no reply for the page.
        assertNull(call(a, pxo("Wear/SendWO", "D", "[{\"id\":1}]")));
        assertNull(call(a, pxo("Wear/NextAct", "T", "Next", "N", "2", "I", "5", "D", "[\"go\"]")));
        assertNull(call(a, pxo("Wear/Alert", "T", "Title", "M", "Text", "C", "3")));
        assertNull(call(a, pxo("Wear/Confirm", "N", "4", "M", "Sure?")));
        assertNull(call(a, pxo("Wear/OpenPhone", "M", "Open")));
        // Fields appear in the order the bridge joins them, not in argument order. For example,
        // NextAct with T Next, N 2, I 5, D ["go"] is sent as Next::2::5::["go"], while D of SendWO
        // goes through unchanged.
        assertEquals("/ResponseWorkOrderList [{\"id\":1}]\n/ResponseActivities Next::2::5::[\"go\"]\n/ShowAlert Title::Text::3\n"
            + "/ConfirmChangingActivity 4::Sure?\n/ConfirmOpenPhone Open\n", lastSent(5));

        // The same bridge object the page reaches as WearExtensions, fetched so its methods can be
        // called directly.
        WearBridge wear = (WearBridge) shadowOf(BridgeTestSupport.webView(a)).getJavascriptInterface("WearExtensions");
        assertTrue(wear.isNative());
        wear.errorChangeAct();
        // The alert text for a failed activity change comes from string resources, title and
        // content joined by "::".
        assertEquals("/ErrorChangingActivity " + a.getString(R.string.error_act_changing_title) + "::"
            + a.getString(R.string.error_act_changing_content) + "\n", lastSent(1));
    }

    private static void fromWatch(String path, String data) {
        // Each call builds the listener service and hands it a MessageEvent carrying only a path
        // and UTF-8 data.
        Robolectric.setupService(WearListener.class).onMessageReceived(new MessageEvent() {
            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return data.getBytes(StandardCharsets.UTF_8);
            }
        });
        // The listener posts the page call to the main thread, so the looper must run before the
        // loaded URL changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void watchMessagesRunTheirWearCallInThePage() {
        MainActivity a = BridgeTestSupport.start();
        ShadowWebView page = shadowOf(BridgeTestSupport.webView(a));
        String js = "javascript:PXOM2.ext.ModuleFactory.Wear.";
        fromWatch("/RequestWorkOrderList", "");
        assertEquals(js + "requestWorkOrderList();", page.getLastLoadedUrl());
        fromWatch("/ShowDetail", "12");
        assertEquals(js + "openWorkOrderDetail(12);", page.getLastLoadedUrl());
        // Data "7::3" is split on "::" into the two call arguments requestActivityChange(7,3).
        fromWatch("/ChangeActivity", "7::3");
        assertEquals(js + "requestActivityChange(7,3);", page.getLastLoadedUrl());
        // an unknown path runs nothing
        fromWatch("/Unknown", "16");
        // The URL is still the previous one, showing that no script was loaded for the unknown
        // path.
        assertEquals(js + "requestActivityChange(7,3);", page.getLastLoadedUrl());
    }
}
