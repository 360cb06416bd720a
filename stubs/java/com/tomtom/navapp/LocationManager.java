// Stand-in for the TomTom navigation app client library (com.tomtom.navapp): the navigation app's position and map display.
package com.tomtom.navapp;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class LocationManager {

    public enum DisplayLocationResult {
        LOCATION_DISPLAYED,
        LOCATION_NOT_FOUND
    }

    public interface DisplayLocationListener {
        void onDisplayLocationResult(DisplayLocationResult displayLocationResult);
    }

    private final Context context;
    private final ErrorCallback errorCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    LocationManager(Context context, ErrorCallback errorCallback) {
        this.context = context;
        this.errorCallback = errorCallback;
    }

    /**
     * The current position comes later on the main thread: the newest fix Android's LocationManager
     * knows from its enabled providers, or null when there is none.
     */
    public void getCurrentLocation(Routeable.Listener listener) {
        handler.post(() -> {
            android.location.LocationManager manager =
                    (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            listener.onRoutable(newest == null ? null : new Routeable(newest.getLatitude(), newest.getLongitude()));
        });
    }

    /**
     * Opens the navigation app on the place with the label; a place that is not on Earth gives
     * LOCATION_NOT_FOUND and opens nothing. Failing to open the app is reported to the ErrorCallback.
     */
    public void displayLocation(Routeable routeable, String label, DisplayLocationListener listener) {
        if (!routeable.isOnEarth()) {
            handler.post(() -> listener.onDisplayLocationResult(DisplayLocationResult.LOCATION_NOT_FOUND));
            return;
        }
        String point = routeable.getLatitude() + "," + routeable.getLongitude();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point + "(" + Uri.encode(label) + ")"));
        intent.setPackage(NavAppClient.NAV_APP_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            errorCallback.onError(new NavAppError("Cannot open the navigation app", e));
            return;
        }
        handler.post(() -> listener.onDisplayLocationResult(DisplayLocationResult.LOCATION_DISPLAYED));
    }
}
