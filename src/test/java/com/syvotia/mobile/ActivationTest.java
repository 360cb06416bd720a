/*
 * Exercises first-run activation end to end against a local HttpServer on a free loopback port.
 * The server answers one code lookup with the app page URL, serves that page while recording its
 * query, and has a second code path that never answers until the test ends. serve() starts the
 * server and, after Bootstrapper.init, sets the private "code.url" property of the AppConfig
 * instance by reflection so the app's code lookups reach it; stop() releases the blocked handler
 * before stopping. Tests drive MainActivity and DownloadActivity through BridgeTestSupport and
 * Robolectric shadows and check started intents, result codes, the stored index.html and the
 * WebView's last URL.
 */
package com.syvotia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syvotia.mobile.ui.DownloadActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import core.AppConfig;
import core.Bootstrapper;

/** Jobs 1 and 2: the start page, activation by code and the download of the app page. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * The first test expects this page to be stored with a websql.js script tag inserted right
     * after the opening head tag.
     */
    private static final String PAGE = "<html><head></head><body>app</body></html>";
    /**
     * Stays closed so the SLOW handler blocks; stop() counts it down so the pool thread can end.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Set on a server pool thread and read by the test only after idleUntil has seen the activity
     * finish.
     */
    private String appQuery;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, so base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The lookup answers with the app URL as text with a trailing newline; the first test sees
        // "a=1&native=true" arrive at the page, so the client keeps the existing query and appends
        // native=true.
        server.createContext("/codes/AB123-CD456", ex -> send(ex, "text/plain", base + "/app/index.html?a=1\n"));
        // Sends no response while slow is closed, which keeps the download pending so the cancel
        // test can cancel its dialog.
        server.createContext("/codes/SLOW1-SLOW2", ex -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the exchange then ends without a response.
                Thread.currentThread().interrupt();
            }
        });
        server.createContext("/app/index.html", ex -> { appQuery = ex.getRequestURI().getQuery(); send(ex, "text/html", PAGE); });
        // A cached pool gives each exchange its own thread, so a blocked SLOW request does not
        // hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Bootstrapper.init(RuntimeEnvironment.getApplication());
        // The properties field is private; %s receives the two halves of the code joined by a
        // dash, e.g. "AB123" and "CD456" ask for /codes/AB123-CD456.
        Field f = AppConfig.class.getDeclaredField("properties");
        f.setAccessible(true);
        ((Properties) f.get(AppConfig.getInstance())).setProperty("code.url", base + "/codes/%s");
    }

    @After
    public void stop() {
        slow.countDown();
        server.stop(0);
    }

    /**
     * The length passed to sendResponseHeaders is the UTF-8 byte count, not the character count;
     * closing the body stream completes the exchange.
     */
    private static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * With prefix null the input fields are left as the activity filled them, which the first test
     * relies on for the configured code; otherwise both halves are typed before the click.
     */
    private static DownloadActivity submit(Intent intent, String prefix, String suffix) {
        DownloadActivity d = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        if (prefix != null) {
            ((EditText) d.findViewById(R.id.prefix_input)).setText(prefix);
            ((EditText) d.findViewById(R.id.suffix_input)).setText(suffix);
        }
        d.findViewById(R.id.submit_button).performClick();
        return d;
    }

    private static String lastUrl(MainActivity main) {
        return shadowOf(BridgeTestSupport.webView(main)).getLastLoadedUrl();
    }

    @Test
    public void startActivatesWithTheConfiguredCodeAndLoadsTheApp() throws Exception {
        MainActivity main = BridgeTestSupport.launch(null);
        assertEquals("file:///android_asset/www/loading.html", lastUrl(main));
        // With no stored page, MainActivity shows loading.html and starts DownloadActivity for a
        // result with this request code.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DownloadActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(8018732, started.requestCode);

        DownloadActivity d = submit(started.intent, null, null);
        // The download runs off the main thread, so the looper is pumped until the activity
        // finishes.
        BridgeTestSupport.idleUntil(d::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals("a=1&native=true", appQuery);

        // Passing the download result back makes MainActivity load the stored page as a file URL.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(d).getResultIntent());
        File index = new File(main.getDir("application", Context.MODE_PRIVATE), "index.html");
        assertEquals(PAGE.replace("<head>", "<head><script type=\"text/javascript\" "
            + "src=\"file:///android_asset/www/websql.js\"></script>"), new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        assertEquals("file://" + index.getAbsolutePath(), lastUrl(main));
    }

    @Test
    public void aSecondStartShowsTheStoredPageWithoutActivation() throws IOException {
        MainActivity main = BridgeTestSupport.start();
        // Drains every started activity; none may be DownloadActivity, since a page is already
        // stored.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(new ComponentName(main, DownloadActivity.class), started.getComponent());
        }
        WebView web = BridgeTestSupport.webView(main);
        // the stored page, a file, reaches no other origin
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        // Finishing loading.html makes the app load the stored index.html; finishing that page
        // sets the preference flag.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/www/loading.html");
        File index = new File(main.getDir("application", Context.MODE_PRIVATE), "index.html");
        assertEquals("file://" + index.getAbsolutePath(), lastUrl(main));
        assertTrue(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8).contains("/www/websql.js"));
        shadowOf(web).getWebViewClient().onPageFinished(web, lastUrl(main));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("page_finish_loaded_prefs", false));
    }

    @Test
    public void wrongLengthUnknownCodeAndNoNetworkShowTheirErrors() throws Exception {
        // In order: a prefix one character short, a code the server does not know, a known code
        // whose page cannot be stored, and the same code with no network; titles holds the
        // expected dialog title for each.
        String[][] cases = {{"AB12", "CD456"}, {"ZZ999", "ZZ999"}, {"AB123", "CD456"}, {"AB123", "CD456"}};
        int[] titles = {R.string.title_business_validation_error, R.string.title_business_validation_error,
            R.string.title_business_download_error, R.string.title_network_error};
        // a folder where the app page is stored: the page cannot be written
        new File(RuntimeEnvironment.getApplication().getDir("application", Context.MODE_PRIVATE), "index.html").mkdir();
        for (int i = 0; i < cases.length; i++) {
            // From the fourth case on there is no active network.
            if (i == 3) {
                ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
                shadowOf(cm).setActiveNetworkInfo(null);
            }
            DownloadActivity d = submit(new Intent(), cases[i][0], cases[i][1]);
            // The submit button is enabled again once the request has ended, so it serves as the
            // signal that the case is done.
            BridgeTestSupport.idleUntil(() -> d.findViewById(R.id.submit_button).isEnabled());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(d.getString(titles[i]), shadowOf(dialog).getTitle().toString());
            // Every error keeps DownloadActivity open with its dialog showing.
            assertFalse(d.isFinishing());
        }
    }

    @Test
    public void cancellingTheActivationFinishesTheApp() throws Exception {
        MainActivity main = BridgeTestSupport.launch(null);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The SLOW code never gets a response, so the progress dialog is still up to be cancelled.
        DownloadActivity d = submit(started.intent, "SLOW1", "SLOW2");
        ShadowDialog.getLatestDialog().cancel();
        BridgeTestSupport.idleUntil(d::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());

        // A cancelled activation also finishes MainActivity.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, shadowOf(d).getResultIntent());
        assertTrue(main.isFinishing());
    }
}
