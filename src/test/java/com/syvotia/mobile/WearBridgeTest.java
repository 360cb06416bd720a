package com.syvotia.mobile;

import static com.syvotia.mobile.BridgeTestSupport.call;
import static com.syvotia.mobile.ThirdPartyBridgeTest.pxo;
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

/** Issue 8: the Wear bridge sends the page's messages to the watch; the watch's messages reach the page. */
@RunWith(RobolectricTestRunner.class)
public class WearBridgeTest {

    private static String lastSent(int back) {
        List<Watch.Message> received = Watch.getReceived();
        Watch.Message m = received.get(received.size() - 1 - back);
        return m.path + " " + m.text;
    }

    @Test
    public void pageMessagesReachTheWatch() {
        MainActivity a = BridgeTestSupport.start();
        assertNull(call(a, pxo("Wear/SendWO", "D", "[{\"id\":1}]")));
        assertNull(call(a, pxo("Wear/NextAct", "T", "Next", "N", "2", "I", "5", "D", "[\"go\"]")));
        assertNull(call(a, pxo("Wear/Alert", "T", "Title", "M", "Text", "C", "3")));
        assertNull(call(a, pxo("Wear/Confirm", "N", "4", "M", "Sure?")));
        assertNull(call(a, pxo("Wear/OpenPhone", "M", "Open")));
        assertEquals("/ResponseWorkOrderList [{\"id\":1}]", lastSent(4));
        assertEquals("/ResponseActivities Next::2::5::[\"go\"]", lastSent(3));
        assertEquals("/ShowAlert Title::Text::3", lastSent(2));
        assertEquals("/ConfirmChangingActivity 4::Sure?", lastSent(1));
        assertEquals("/ConfirmOpenPhone Open", lastSent(0));
        int count = Watch.getReceived().size();
        call(a, pxo("Wear/SendWO"));
        assertEquals(count, Watch.getReceived().size());

        WearBridge wear = (WearBridge) shadowOf(BridgeTestSupport.webView(a)).getJavascriptInterface("WearExtensions");
        assertTrue(wear.isNative());
        wear.errorChangeAct();
        assertEquals("/ErrorChangingActivity " + a.getString(R.string.error_act_changing_title) + "::"
            + a.getString(R.string.error_act_changing_content), lastSent(0));
    }

    private static void fromWatch(String path, String data) {
        Robolectric.setupService(WearListener.class).onMessageReceived(new MessageEvent() {
            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return data.getBytes(StandardCharsets.UTF_8);
            }
        });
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
        fromWatch("/RequestNextActivities", "13");
        assertEquals(js + "requestNextActivities(13);", page.getLastLoadedUrl());
        fromWatch("/RequestNextActivitiesList", "");
        assertEquals(js + "requestNextActivitiesWOList();", page.getLastLoadedUrl());
        fromWatch("/ChangeActivity", "7::3");
        assertEquals(js + "requestActivityChange(7,3);", page.getLastLoadedUrl());
        fromWatch("/ChangeActivityWOList", "8::3");
        assertEquals(js + "requestActivityChangeWOList(8, -1);", page.getLastLoadedUrl());
        fromWatch("/RequestRoute", "14");
        assertEquals(js + "showRoute(14);", page.getLastLoadedUrl());
        fromWatch("/ContactClient", "15");
        assertEquals(js + "contactClient(15);", page.getLastLoadedUrl());
        // an unknown path runs nothing
        fromWatch("/Unknown", "16");
        assertEquals(js + "contactClient(15);", page.getLastLoadedUrl());
    }
}
