package com.syvotia.mobile;

import static com.syvotia.mobile.BridgeTestSupport.call;
import static com.syvotia.mobile.BridgeTestSupport.lastReply;
import static com.syvotia.mobile.ThirdPartyBridgeTest.pxo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Issue 8: DeepLink/Process opens a URL in another app and waits for its answer as the mode says. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkBridgeTest {
    private static final String OUT = "[{\"N\":\"code\",\"T\":\"S\",\"C\":\"c\"}]";

    @Test
    public void requestsAreCheckedFirst() {
        MainActivity a = BridgeTestSupport.start();
        assertEquals("{\"C\":-3}", call(a, pxo("DeepLink/Process", "M", "3", "U", "app://x")));
        assertEquals("{\"C\":-4}", call(a, pxo("DeepLink/Process", "M", "2", "U", "")));
        assertEquals("{\"C\":-5}", call(a, pxo("DeepLink/Process", "U", "app://x", "E", "z", "OUT", OUT)));
        assertEquals("{\"C\":-8}", call(a, pxo("DeepLink/Process", "U", "app://x", "E", "2", "OUT", OUT)));
        assertEquals("{\"C\":-6}", call(a, pxo("DeepLink/Process", "U", "app://x", "E", "0")));
        assertEquals("{\"C\":-6}", call(a, pxo("DeepLink/Process", "U", "app://x", "E", "0", "OUT", "[{\"T\":\"S\"}]")));
        // the returned URI's query carries text only
        assertEquals("{\"C\":-6}", call(a, pxo("DeepLink/Process", "M", "1", "U", "app://x", "E", "1",
            "OUT", "[{\"N\":\"n\",\"T\":\"I\"}]")));
    }

    @Test
    public void modeZeroWaitsForTheActivityResult() {
        MainActivity a = BridgeTestSupport.start();
        String ask = pxo("DeepLink/Process", "M", "0", "U", "vendor://pay?amount=3", "A", "com.example.PAY", "E", "0",
            "OUT", "[{\"N\":\"code\",\"T\":\"S\",\"C\":\"c\"},{\"N\":\"n\",\"T\":\"I\",\"C\":\"d\"}]");
        assertNull(call(a, ask));
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.example.PAY vendor://pay?amount=3 7232367",
            started.intent.getAction() + " " + started.intent.getData() + " " + started.requestCode);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("code", "Z").putExtra("n", 4));
        assertEquals("{\"C\":1,\"R\":[{\"V\":\"Z\",\"N\":\"code\",\"C\":\"c\"},{\"V\":4,\"N\":\"n\",\"C\":\"d\"}]}", lastReply(a));

        call(a, ask);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals("{\"C\":-9}", lastReply(a));
        call(a, ask);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"C\":0}", lastReply(a));
    }

    @Test
    public void modeOneWaitsForTheReturnSchemeModeTwoAnswersAtOnce() {
        MainActivity a = BridgeTestSupport.start();
        String ask = pxo("DeepLink/Process", "M", "1", "U", "vendor://sign", "E", "1", "OUT", OUT);
        String answered = "{\"C\":1,\"R\":[{\"V\":\"Z 1\",\"N\":\"code\",\"C\":\"c\"}]}";
        assertNull(call(a, ask));
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " vendor://sign", opened.getAction() + " " + opened.getData());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a,
            new Intent(Intent.ACTION_VIEW, Uri.parse("sampleapp+vendor://back?code=Z%201&other=o")));
        assertEquals(answered, lastReply(a));
        a.onResume();
        assertEquals(answered, lastReply(a));

        // back in the app without the return
        assertNull(call(a, ask));
        a.onResume();
        assertEquals("{\"C\":0}", lastReply(a));

        assertEquals("{\"C\":1}", call(a, pxo("DeepLink/Process", "M", "2", "U", "vendor://show")));
        assertEquals("vendor://show", shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("{\"C\":-7}", call(a, pxo("DeepLink/Process", "M", "2", "U", "vendor://show")));
    }
}
