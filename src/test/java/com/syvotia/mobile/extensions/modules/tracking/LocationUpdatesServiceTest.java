package com.syvotia.mobile.extensions.modules.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowLocationManager;

import tracking.TrackingPrefs;

@RunWith(RobolectricTestRunner.class)
public class LocationUpdatesServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private HttpServer server;
    private volatile int status = 200;
    private LocationUpdatesService service;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TrackingPrefs.setTechId(app, "T7");
        TrackingPrefs.setUrl(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/track");
        TrackingPrefs.setMinimalSize(app, 2);
        TrackingPrefs.setIntervalUpdate(app, 0);
        service = Robolectric.buildService(LocationUpdatesService.class).create().get();
        service.startLocationUpdates();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(4.0);
        location.setTime(System.currentTimeMillis());
        locations.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the batch the server gets, then for the service's handling of the answer. */
    private JSONArray sentBatch() throws Exception {
        String body = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing was sent", body);
        long end = System.currentTimeMillis() + 5000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end && !answered());
        return new JSONArray(body);
    }

    private boolean answered() {
        return status == 200 ? app.getSharedPreferences(app.getPackageName() + "_preferences", 0)
                .contains("pxo_tracking_last_submission_date") : TrackingPrefs.getCachedCount(app) >= 2;
    }

    @Test
    public void fixesAreSentOnceTheBatchIsFull() throws Exception {
        fix(1.0);
        assertEquals(1, TrackingPrefs.getCachedCount(app));
        assertTrue(received.isEmpty());
        fix(2.0);

        JSONArray batch = sentBatch();
        assertEquals(2, batch.length());
        assertEquals("T7", batch.getJSONObject(0).getString("assetId"));
        assertEquals(1, batch.getJSONObject(0).getInt("event"));
        assertEquals(0, batch.getJSONObject(1).getInt("event"));
        assertEquals(2.0, batch.getJSONObject(1).getDouble("latitude"), 0.0);
        // sent batch dropped: the next fixes start a new one
        fix(3.0);
        assertEquals(1, TrackingPrefs.getCachedCount(app));
    }

    @Test
    public void aFailedBatchIsMergedBack() throws Exception {
        status = 500;
        fix(1.0);
        fix(2.0);
        assertEquals(2, sentBatch().length());
        assertEquals(2, TrackingPrefs.getCachedCount(app));
    }

    @Test
    public void theForcedIntervalSendsASmallerBatch() throws Exception {
        TrackingPrefs.setMinimalSize(app, 10);
        TrackingPrefs.setForcedInterval(app, 60);
        TrackingPrefs.setLastSubmissionDate(app, System.currentTimeMillis() - 61000L);
        fix(1.0);
        assertEquals(1, sentBatch().length());
    }
}
