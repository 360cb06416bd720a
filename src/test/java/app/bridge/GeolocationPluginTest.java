package app.bridge;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.syvotia.mobile.BridgeTestSupport;
import com.syvotia.mobile.MainActivity;
import com.syvotia.mobile.ui.LocationActivity;
import com.syvotia.mobile.R;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GeolocationPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowLocationManager locations;
    private MainActivity main;

    @Before
    public void setUp() {
        // Shadow of the same LocationManager the plugin reads, so fixes and provider states set
        // here reach it.
        locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main = BridgeTestSupport.start();
        BridgeTestSupport.answerPermissions(main, PackageManager.PERMISSION_GRANTED); // notifications, asked at start
    }

    private String call(String action) {
        return BridgeTestSupport.call(main, "pxo://Map/" + action + (action.contains("?") ? "&" : "?") + "callback=cb");
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registering the package info is enough for the plugin to see that app as installed; no
        // activities are added for it.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Location fix(double latitude, long age) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(2.5);
        location.setAccuracy(8f);
        // The age counts back from now in milliseconds, so fix(1.0, 120000L) is two minutes old.
        // Longitude 2.5 and accuracy 8 never change, which is why replies show LG 2.5 and P 8.
        location.setTime(System.currentTimeMillis() - age);
        return location;
    }

    /** Runs the LocationActivity that /Get started; act does the user's or the device's part. */
    private String locate(String params, java.util.function.Consumer<LocationActivity> act) {
        // Get must defer here: null means LocationActivity was started instead of an immediate
        // reply.
        assertNull(call("Get?" + params));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // connected
        act.accept(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Every scenario must end the activity, otherwise there is no result to hand back.
        assertTrue(activity.isFinishing());
        // Delivers the activity's result to MainActivity as the system would; that is what
        // produces the reply read next.
        shadowOf(main).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        return BridgeTestSupport.lastReply(main);
    }

    @Test
    public void getAnswersAFreshFixOrOneUnderAMinuteOld() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_NETWORK_STATE);
        install("com.google.android.apps.maps");
        // At two minutes old this last known fix is past a minute, so it must not answer; LA 1
        // never appears in the reply.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1.0, 120000L)); // too old
        assertEquals("{\"C\":1,\"LA\":3,\"LG\":2.5,\"P\":8}", locate("P=H&T=60000&M=1", activity -> {
            // With these parameters the cancel button stays hidden while the activity waits.
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.cancel_button).getVisibility());
            // The simulated fix at latitude 3 is what finishes the activity and fills the reply.
            locations.simulateLocation(fix(3.0, 0));
        }));
        // that fix is now known and under a minute old: it answers without waiting for another
        assertEquals("{\"C\":1,\"LA\":3,\"LG\":2.5,\"P\":8}", locate("P=L", activity -> { }));
    }

    @Test
    public void getReportsTimeoutAbortAndMissingSources() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_NETWORK_STATE);
        // Permissions are granted but no navigation package is installed, so Get answers at once
        // with C -1.
        assertEquals("{\"C\":-1}", call("Get")); // no navigation app
        install("com.waze");
        // With a 1000 ms timeout, advancing the main looper by exactly that long ends the wait
        // with C -2.
        assertEquals("{\"C\":-2}", locate("T=1000",
                activity -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))));
        // Pressing cancel during a long wait answers C -4.
        assertEquals("{\"C\":-4}", locate("T=60000",
                activity -> activity.findViewById(R.id.cancel_button).performClick()));
        // aborted after the client failed to connect
        assertNull(call("Get"));
        // With every provider removed before the activity is built, its location client cannot
        // connect. Cancel must still finish it, and its result is never delivered to MainActivity.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        for (String provider : app.getSystemService(LocationManager.class).getAllProviders()) {
            locations.removeProvider(provider);
        }
        LocationActivity failed = Robolectric.buildActivity(LocationActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        failed.findViewById(R.id.cancel_button).performClick();
        assertTrue(failed.isFinishing());
        // With both GPS and network disabled, Get answers at once with C -5.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("{\"C\":-5}", call("Get"));
    }

    @Test
    public void getAsksPermissionsWithADisclaimer() {
        install("com.waze");
        // No location permission is granted in this test, so Get defers and shows the disclaimer
        // dialog first.
        assertNull(call("Get"));
        // Declining the disclaimer answers C -6.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("{\"C\":-6}", BridgeTestSupport.lastReply(main));
        // granted after the disclaimer, with a timeout that is not a number: LocationActivity keeps its default
        assertNull(call("Get?T=soon"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the permission request follow the positive button before answerPermissions
        // grants it.
        shadowOf(Looper.getMainLooper()).idle();
        BridgeTestSupport.answerPermissions(main, PackageManager.PERMISSION_GRANTED);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LocationActivity.class.getName(), started.getComponent().getClassName());
        // T=soon cannot be parsed as a number, so no timeout extra is put on the intent.
        assertFalse(started.hasExtra("timeout"));
    }

    @Test
    public void getAsksTheTomTomAppWhenItIsThere() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_NETWORK_STATE);
        install("com.tomtom.navpad.navapp");
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(5.0, 0));
        // With that package installed the last known fix is answered synchronously, with no
        // LocationActivity. The expected P is 20 although the fix's accuracy is 8.
        assertEquals("{\"C\":1,\"LA\":5,\"LG\":2.5,\"P\":20}", call("Get"));
    }

    private String shown() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // An intent without an explicit package prints as "null", followed by its data URI.
        return intent.getPackage() + " " + intent.getData();
    }

    @Test
    public void showAndRouteOpenTheNamedAppOrAnotherOne() {
        assertEquals("{\"C\":-1}", call("IsProviderAvailable?P=Google"));
        install("com.google.android.apps.maps");
        assertEquals("{\"C\":1}", call("IsProviderAvailable?P=Google"));
        // Coordinates give a geo URI at zoom 17.
        call("Show?P=Google&LA=1.5&LG=2");
        assertEquals("null geo:1.5,2?z=17", shown());
        // An address is URL-decoded into the q parameter of a geo URI with coordinates 0,0.
        call("Show?P=Google&A=Main%20St");
        assertEquals("null geo:0,0?q=Main St&z=17", shown());
        call("Route?P=Waze&DLA=1.5&DLG=2"); // Waze missing: Google Maps routes
        assertEquals("null google.navigation:q=1.5,2", shown());
        install("com.waze");
        call("Route?P=Waze&DA=Main%20St");
        assertEquals("null waze://?q=Main St&navigate=yes", shown());
        // Google Maps cannot navigate: its store page opens
        shadowOf(app).checkActivities(true);
        String store = "market://details?id=com.google.android.apps.maps";
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), info);
        call("Route?P=Google&DLA=1.5&DLG=2");
        assertEquals("null " + store, shown());
    }

    @Test
    public void routeWithTomTomPlansTheTripAndShowsTheDestination() {
        install("com.tomtom.navpad.navapp");
        call("Route?P=TomTom&DLA=1.5&DLG=2");
        // Idling the main looper lets the trip-plan result arrive before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Trip plan result [PLAN_OK]", ShadowToast.getTextOfLatestToast());
        // The destination is then opened in that package with a preview label; its coordinates
        // print as 1.5,2.0, unlike the geo URIs above.
        assertEquals("com.tomtom.navpad.navapp geo:1.5,2.0?q=1.5,2.0(Preview%20the%20Location)", shown());
    }

    @Test
    public void trackingStartsAndStopsTheServiceWhichPostsTheFixes() throws Exception {
        // A capacity of 5 bounds the queued bodies; add throws if more arrive.
        BlockingQueue<String> posted = new ArrayBlockingQueue<>(5);
        // Port 0 lets the system pick a free loopback port, read back below to build the tracking
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/t", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes()));
            // Status 200 with length -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/t";
        // Without the notification permission, tracking is refused with C -6.
        assertEquals("{\"C\":-6}", call("StartTracking?I=T1&U=" + url)); // no notification permission
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_NETWORK_STATE,
                POST_NOTIFICATIONS);
        assertEquals("{\"C\":-2}", call("StartTracking?I=&U=" + url));
        assertEquals("{\"C\":1}", call("StartTracking?I=T1&U=" + url + "&N=1&T=10&D=5"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the listener starts the service
        locations.simulateLocation(fix(6.0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The server receives on its own thread, so the test waits up to 10 seconds. A timeout
        // yields null, and the match below then fails the test.
        String batch = posted.poll(10, TimeUnit.SECONDS);
        // Expects one batch: a JSON array holding a single object for asset T1 at latitude 6 with
        // event 1.
        assertTrue(batch, batch.matches("\\[\\{\"assetId\":\"T1\",.*\"latitude\":6.*\"event\":1}]"));

        assertEquals("{\"C\":1}", call("StopTracking"));
        // Stopping also takes the location service out of the foreground.
        assertTrue(shadowOf(BridgeTestSupport.locationService).isForegroundStopped());
        // Once fine location is withdrawn, even StopTracking answers C -6.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        assertEquals("{\"C\":-6}", call("StopTracking"));
        server.stop(0);
    }

    @Test
    public void trackingWhileTheServiceIsDisconnectedIsNoCrash() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_NETWORK_STATE,
                POST_NOTIFICATIONS);
        // Disconnects the first bound service connection before tracking starts; start and stop
        // must still answer C 1.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        // Nothing in this test reads what is posted to this loopback URL.
        assertEquals("{\"C\":1}", call("StartTracking?I=T1&U=http://127.0.0.1:9/t"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("{\"C\":1}", call("StopTracking"));
    }

    @Test
    public void backgroundLocationDisclaimerWhenTheSystemWantsARationale() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_NETWORK_STATE,
                POST_NOTIFICATIONS);
        // Asking for a rationale on the first background permission makes StartTracking show a
        // disclaimer and defer its reply.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                LocationProvider.BACKGROUND_PERMISSIONS[0], true);
        assertNull(call("StartTracking?I=T1&U=http://127.0.0.1:9/t"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BridgeTestSupport.answerPermissions(main, PackageManager.PERMISSION_GRANTED);
        // After the disclaimer is accepted and the permissions are granted, the deferred reply is
        // C 1.
        assertEquals("{\"C\":1}", BridgeTestSupport.lastReply(main));
    }
}
