/*
 * Starts MainActivity with its location service connected, optionally after writing a stored app
 * page, and reads bridge replies from the WebView. launch() registers a service created by
 * Robolectric as the target of MainActivity's bind, and keeps it in the static locationService,
 * which each launch replaces. call() records the last loaded URL, passes the pxo URL to the
 * WebView client, idles the main looper and, if a new javascript: URL naming the callback was
 * loaded, extracts its argument through REPLY. answerPermissions and idleUntil stand in for the
 * system permission dialog and for background work that posts back to the main thread.
 */
package com.syvotia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import com.syvotia.mobile.extensions.modules.tracking.LocationUpdatesService;

/** Plays the page's side for bridge tests: the app is already downloaded and MainActivity runs. */
public final class BridgeTestSupport {
    /**
     * Matches "javascript:name(args);" where name is word characters, dots or $; DOTALL lets group
     * 1 take a JSON argument spanning lines. For "javascript:cb1({\"C\":1});" group 1 is {"C":1}.
     */
    private static final Pattern REPLY = Pattern.compile("^javascript:[\\w.$]+\\((.*)\\);$", Pattern.DOTALL);

    /** The service MainActivity binds in the last launch. */
    public static LocationUpdatesService locationService;

    private BridgeTestSupport() {
    }

    /** MainActivity created and resumed with intent (null: the launcher's), its location service bound. */
    public static MainActivity launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not start services for bindService by itself; registering the component
        // and binder for this intent connects MainActivity's bind, provided it binds with an
        // intent equal to this one.
        Intent bind = new Intent(app, LocationUpdatesService.class);
        locationService = Robolectric.setupService(LocationUpdatesService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
            new ComponentName(app, LocationUpdatesService.class), locationService.onBind(bind));
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Stores an app page as application/index.html and brings MainActivity to resumed. */
    public static MainActivity start() {
        File dir = RuntimeEnvironment.getApplication().getDir("application", Context.MODE_PRIVATE);
        // Overwrites any page already stored; an IOException is rethrown unchecked so callers need
        // no throws clause.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "index.html"))) {
            out.write("<html><head></head><body>app</body></html>".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return launch(null);
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    /** The page loads pxoUrl; returns the JSON handed to its callback, or null when none came yet. */
    public static String call(MainActivity activity, String pxoUrl) {
        WebView webView = webView(activity);
        ShadowWebView shadow = shadowOf(webView);
        String before = shadow.getLastLoadedUrl();
        // The bridge sees the pxo URL as a navigation; idling runs anything it posted to the main
        // looper.
        shadow.getWebViewClient().shouldOverrideUrlLoading(webView, pxoUrl);
        shadowOf(Looper.getMainLooper()).idle();
        String after = shadow.getLastLoadedUrl();
        // The callback comes from the pxo URL, e.g. callback=cb1 gives the prefix
        // "javascript:cb1(".
        String prefix = "javascript:" + Uri.parse(pxoUrl).getQueryParameter("callback") + "(";
        // == compares references: the same String object means nothing new was loaded. A request
        // that waits for an activity, such as Download, therefore yields null.
        if (after == before || after == null || !after.startsWith(prefix)) {
            return null;
        }
        return lastReply(activity);
    }

    /** The JSON of the latest callback the bridges loaded into the page, or null. */
    public static String lastReply(MainActivity activity) {
        // Idles first so that replies posted to the main looper have been loaded.
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(webView(activity)).getLastLoadedUrl();
        if (url == null) {
            return null;
        }
        Matcher m = REPLY.matcher(url);
        return m.matches() ? m.group(1) : null;
    }

    /** The user answers the system's permission dialog the app opened last, every permission with result; returns their names. */
    public static String[] answerPermissions(MainActivity activity, int result) {
        // Expects the system's permission request to be the next activity started for a result;
        // with none pending this fails.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // Robolectric delivers a runtime permission request as an activity result whose data
        // carries the names and results; every permission here gets the same result.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }

    /** Runs the main looper until done holds (background work posts its results there); 10 s at most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Uses wall-clock time because background threads run on their own. It checks after every
        // idle, sleeping 20 ms between tries, and returns quietly on timeout, leaving the caller's
        // assertions to fail.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
