/*
 * Runs LocationUpdatesService against a local /track endpoint whose status code each test chooses.
 * Fixes are simulated on an enabled GPS provider, and each POST body reaches the test through a
 * blocking queue. Settings in TrackingPrefs are written before the service starts, so a batch is
 * sent once enough fixes are cached or the forced interval has passed.
 */
package com.syvotia.mobile.extensions.modules.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.syvotia.mobile.BridgeTestSupport;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tracking.TrackingPrefs;

@RunWith(RobolectricTestRunner.class)
public class LocationUpdatesServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the server's thread and drained by the test thread, hence a thread-safe queue.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private HttpServer server;
    /**
     * Read on the server's thread for every request, so it is volatile to see changes made by a
     * test before its fixes.
     */
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes()));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TrackingPrefs.setUrl(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/track");
        // A batch is sent once two fixes are cached.
        TrackingPrefs.setMinimalSize(app, 2);
        TrackingPrefs.setIntervalUpdate(app, 0);
        Robolectric.setupService(LocationUpdatesService.class).startLocationUpdates();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Runs the main looper so the simulated fix reaches the service's listener before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray sentBatch() throws Exception {
        // Waits up to 10 seconds, because the upload runs off the test thread; the body is
        // expected to be a JSON array of fixes.
        String body = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing was sent", body);
        return new JSONArray(body);
    }

    @Test
    public void aFailedBatchIsMergedBack() throws Exception {
        // With 500 set, the two-fix batch is sent and then refused.
        status = 500;
        fix(1.0);
        fix(2.0);
        assertEquals(2, sentBatch().length());
        // After the refused upload, both fixes are expected back in the cache.
        BridgeTestSupport.idleUntil(() -> TrackingPrefs.getCachedCount(app) == 2);
        assertEquals(2, TrackingPrefs.getCachedCount(app));
    }

    @Test
    public void theForcedIntervalSendsASmallerBatch() throws Exception {
        TrackingPrefs.setMinimalSize(app, 10);
        TrackingPrefs.setForcedInterval(app, 60);
        // The last submission is set 61000 ms in the past, just beyond the forced interval of 60,
        // so a single fix is sent even though the minimum batch is 10.
        TrackingPrefs.setLastSubmissionDate(app, System.currentTimeMillis() - 61000L);
        fix(1.0);
        assertEquals(1, sentBatch().length());
    }
}
