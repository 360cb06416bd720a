package com.syvotia.mobile;

import static com.syvotia.mobile.BridgeTestSupport.answerPermissions;
import static com.syvotia.mobile.BridgeTestSupport.call;
import static com.syvotia.mobile.BridgeTestSupport.lastReply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.syvotia.mobile.ui.DisplayWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

/** Other apps started by intent (ThirdParty), by deep link (DeepLink) and a page in its own WebView (WebView). */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsBridgeTest {

    static String pxo(String bridgeAction, String... params) {
        StringBuilder url = new StringBuilder("pxo://" + bridgeAction + "?callback=cb");
        for (int i = 0; i < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(Uri.encode(params[i + 1]));
        }
        return url.toString();
    }

    /** The latest activity started for a result answers with code and data. */
    private static void answer(MainActivity a, int code, Intent data) {
        // Consumes the next intent started for a result and delivers code and data to MainActivity
        // as its answer.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, code, data);
    }

    @Test
    public void typedExtrasGoOutAndOutputsAndItemsComeBack() {
        MainActivity a = BridgeTestSupport.start();
        String in = "[{'T':'B','N':'b','V':true},{'T':'D','N':'d','V':1.5},{'T':'I','N':'i','V':7},{'T':'S','N':'s','V':'x'},"
            + "{'T':'AB','N':'ab','V':[true]},{'T':'AD','N':'ad','V':[2.5]},{'T':'AI','N':'ai','V':[3]},{'T':'AS','N':'as','V':['y']}]";
        // N becomes the action, C a category and T the MIME type. OUT names the extras to read
        // from the result, each with its type and a tag C echoed in the reply. ITEM names an extra
        // holding rows, with R and Q as the keys to copy.
        assertNull(call(a, pxo("ThirdParty/Process", "N", "com.example.SCAN", "C", "com.example.TOOLS", "T", "text/plain",
            "IN", in, "OUT", "[{'T':'S','N':'code','C':'c1'},{'T':'AI','N':'nums','C':'c2'},{'T':'D','N':'none','C':'c3'}]",
            "ITEM", "[{'N':'items','R':'ref','Q':'qty'}]")));
        Intent sent = shadowOf(a).peekNextStartedActivityForResult().intent;
        Bundle e = sent.getExtras();
        assertEquals("com.example.SCAN true text/plain true 1.5 7 x [true] [2.5] [3] [y]", sent.getAction() + " "
            + sent.hasCategory("com.example.TOOLS") + " " + sent.getType() + " " + e.getBoolean("b") + " " + e.getDouble("d")
            + " " + e.getInt("i") + " " + e.getString("s") + " " + e.get("ab") + " " + e.get("ad") + " " + e.get("ai") + " " + e.get("as"));

        // R keeps OUT order, and an OUT extra missing from the result still appears with V null.
        // The items extra is a JSON string whose ref and qty keys come back as R and Q.
        answer(a, Activity.RESULT_OK, new Intent().putExtra("code", "Z").putExtra("nums", new int[] {4, 5})
            .putExtra("items", "[{\"ref\":\"A\",\"qty\":2.5},{\"ref\":\"B\",\"qty\":1}]"));
        assertEquals("{\"C\":1,\"R\":[{\"V\":\"Z\",\"N\":\"code\",\"C\":\"c1\"},{\"V\":[4,5],\"N\":\"nums\",\"C\":\"c2\"},"
            + "{\"V\":null,\"N\":\"none\",\"C\":\"c3\"}],\"I\":[{\"R\":\"A\",\"Q\":2.5},{\"R\":\"B\",\"Q\":1}]}", lastReply(a));
    }

    @Test
    public void optionItemsAndCancel() {
        MainActivity a = BridgeTestSupport.start();
        // An item of type O reads two parallel array extras, the one named by R for names and by Q
        // for quantities. With no C given, the intent gets CATEGORY_DEFAULT.
        call(a, pxo("ThirdParty/Process", "N", "com.example.PICK", "IN", "[]", "ITEM", "[{'R':'names','Q':'qtys','T':'O'}]"));
        assertEquals(true, shadowOf(a).peekNextStartedActivityForResult().intent.hasCategory(Intent.CATEGORY_DEFAULT));
        answer(a, Activity.RESULT_OK, new Intent().putExtra("names", new String[] {"n1"}).putExtra("qtys", new double[] {3}));
        assertEquals("{\"C\":1,\"R\":[],\"I\":[{\"R\":\"n1\",\"Q\":3}]}", lastReply(a));

        call(a, pxo("ThirdParty/Process", "N", "com.example.PICK", "IN", "[]", "OUT", "[{'T':'S','N':'s'}]"));
        answer(a, Activity.RESULT_CANCELED, null);
        assertEquals("{\"C\":0,\"R\":[],\"I\":[]}", lastReply(a));
    }

    @Test
    public void badExtrasNoAppAndThePermissionAskedFirst() {
        MainActivity a = BridgeTestSupport.start();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Answers the request made at launch, so the next activity started for a result is the
        // CAMERA request.
        answerPermissions(a, PackageManager.PERMISSION_DENIED); // the notification permission asked at start
        // An unknown extra type X is rejected at once with -2.
        assertEquals("{\"C\":-2}", call(a, pxo("ThirdParty/Process", "N", "com.example.SHOW", "IN", "[{'T':'X','N':'s','V':1}]")));
        // With activity checks on, Robolectric refuses intents it cannot resolve, and nothing
        // handles com.example.NONE, which gives -1.
        app.checkActivities(true);
        assertEquals("{\"C\":-1}", call(a, pxo("ThirdParty/Process", "N", "com.example.NONE", "IN", "[]")));
        app.checkActivities(false);
        // With CAMERA not granted the bridge asks for it first and replies only after the answer:
        // -6 when denied. When granted it starts the activity and replies 1 at once, since neither
        // OUT nor ITEM needs a result.
        app.denyPermissions(Manifest.permission.CAMERA);
        for (int grant : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            assertNull(call(a, pxo("ThirdParty/Process", "N", "com.example.SHOW", "IN", "[]", "P", Manifest.permission.CAMERA)));
            answerPermissions(a, grant); // granted without OUT or ITEM: the app is only started
            assertEquals(grant == PackageManager.PERMISSION_DENIED ? "{\"C\":-6}" : "{\"C\":1}", lastReply(a));
        }
        // Only the granted round started SHOW.
        assertEquals("com.example.SHOW", shadowOf(a).getNextStartedActivity().getAction());
        assertEquals("{\"C\":1}", call(a, pxo("ThirdParty/Process", "N", "com.example.VIEW"))); // no IN: no extras
        assertEquals("com.example.VIEW", shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void displayShowsThePageAndRunsTheScriptOnceLoaded() {
        MainActivity a = BridgeTestSupport.start();
        // Display gives no reply; it starts DisplayWebViewActivity, which the test builds from
        // that intent. U loads first, and S runs as a javascript: URL only after onPageFinished.
        assertNull(call(a, pxo("WebView/Display", "U", "http://127.0.0.1:1/p.html", "S", "start('a')")));
        WebView web = (WebView) shadowOf(Robolectric.buildActivity(DisplayWebViewActivity.class,
            shadowOf(a).getNextStartedActivity()).setup().get()).getContentView();
        ShadowWebView page = shadowOf(web);
        assertEquals("http://127.0.0.1:1/p.html", page.getLastLoadedUrl());
        page.getWebViewClient().onPageFinished(web, "http://127.0.0.1:1/p.html");
        assertEquals("javascript:start('a')", page.getLastLoadedUrl());
    }

    /**
     * One string extra named code with tag c, shared by the DeepLink tests.
     */
    private static final String OUT = "[{\"N\":\"code\",\"T\":\"S\",\"C\":\"c\"}]";

    @Test
    public void requestsAreCheckedFirst() {
        MainActivity a = BridgeTestSupport.start();
        // Malformed requests are answered at once and start nothing: mode 3 gives -3, an empty U
        // -4, a non-numeric E -5, E 2 with OUT -8, and E 0 without OUT -6.
        assertEquals("{\"C\":-3}", call(a, pxo("DeepLink/Process", "M", "3", "U", "app://x")));
        assertEquals("{\"C\":-4}", call(a, pxo("DeepLink/Process", "M", "2", "U", "")));
        assertEquals("{\"C\":-5}", call(a, pxo("DeepLink/Process", "U", "app://x", "E", "z", "OUT", OUT)));
        assertEquals("{\"C\":-8}", call(a, pxo("DeepLink/Process", "U", "app://x", "E", "2", "OUT", OUT)));
        assertEquals("{\"C\":-6}", call(a, pxo("DeepLink/Process", "U", "app://x", "E", "0")));
        // the returned URI's query carries text only
        assertEquals("{\"C\":-6}", call(a, pxo("DeepLink/Process", "M", "1", "U", "app://x", "E", "1",
            "OUT", "[{\"N\":\"n\",\"T\":\"I\"}]")));
    }

    @Test
    public void modeZeroWaitsForTheActivityResult() {
        MainActivity a = BridgeTestSupport.start();
        // Mode 0 starts an activity for a result, with action A and data U, and reads the OUT
        // extras from that result.
        String ask = pxo("DeepLink/Process", "M", "0", "U", "vendor://pay?amount=3", "A", "com.example.PAY", "E", "0",
            "OUT", "[{\"N\":\"n\",\"T\":\"I\",\"C\":\"d\"}]");
        assertNull(call(a, ask));
        IntentForResult started = shadowOf(a).peekNextStartedActivityForResult();
        assertEquals("com.example.PAY vendor://pay?amount=3 7232367",
            started.intent.getAction() + " " + started.intent.getData() + " " + started.requestCode);
        answer(a, Activity.RESULT_OK, new Intent().putExtra("n", 4));
        assertEquals("{\"C\":1,\"R\":[{\"V\":4,\"N\":\"n\",\"C\":\"d\"}]}", lastReply(a));

        // A result without the OUT extra gives -9; a cancel gives C 0 with no R.
        call(a, ask);
        answer(a, Activity.RESULT_OK, new Intent());
        assertEquals("{\"C\":-9}", lastReply(a));
        call(a, ask);
        answer(a, Activity.RESULT_CANCELED, null);
        assertEquals("{\"C\":0}", lastReply(a));
    }

    @Test
    public void modeOneWaitsForTheReturnSchemeModeTwoAnswersAtOnce() {
        MainActivity a = BridgeTestSupport.start();
        // Mode 1 opens U with ACTION_VIEW and then waits for a new intent whose scheme is
        // "sampleapp+" followed by U's scheme. The query of that intent's URI supplies the OUT
        // values, so code=Z%201 gives "Z 1", and other keys such as other=o are ignored.
        String ask = pxo("DeepLink/Process", "M", "1", "U", "vendor://sign", "E", "1", "OUT", OUT);
        String answered = "{\"C\":1,\"R\":[{\"V\":\"Z 1\",\"N\":\"code\",\"C\":\"c\"}]}";
        assertNull(call(a, ask));
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " vendor://sign", opened.getAction() + " " + opened.getData());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a,
            new Intent(Intent.ACTION_VIEW, Uri.parse("sampleapp+vendor://back?code=Z%201&other=o")));
        assertEquals(answered, lastReply(a));
        // After the answer has been delivered, resuming leaves the reply unchanged.
        a.onResume();
        assertEquals(answered, lastReply(a));

        // back in the app without the return
        assertNull(call(a, ask));
        // Resuming with no return intent while mode 1 waits gives C 0.
        a.onResume();
        assertEquals("{\"C\":0}", lastReply(a));

        // Mode 2 replies 1 as soon as the view intent starts; with activity checks on and no
        // handler for the URI it gives -7.
        assertEquals("{\"C\":1}", call(a, pxo("DeepLink/Process", "M", "2", "U", "vendor://show")));
        assertEquals("vendor://show", shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("{\"C\":-7}", call(a, pxo("DeepLink/Process", "M", "2", "U", "vendor://show")));
    }
}
