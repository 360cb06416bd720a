// Stand-in for the TomTom navigation app client library (com.tomtom.navapp): address search, done by Android's Geocoder.
package com.tomtom.navapp;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
    private static final String TAG = GeoCoder.class.getSimpleName();
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    GeoCoder(Context context) {
        this.context = context;
    }

    /**
     * The places found for the name, at most maxResults, come later on the main thread; none when
     * the device has no geocoder or the search fails.
     */
    public void getRouteableFromLocationName(String locationName, int maxResults, Routeable.ListListener listener) {
        if (!Geocoder.isPresent()) {
            handler.post(() -> listener.onRoutable(new ArrayList<>()));
            return;
        }
        Geocoder geocoder = new Geocoder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(locationName, maxResults, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    handler.post(() -> listener.onRoutable(toRouteables(addresses)));
                }

                @Override
                public void onError(String errorMessage) {
                    Log.e(TAG, "Search of " + locationName + " failed: " + errorMessage);
                    handler.post(() -> listener.onRoutable(new ArrayList<>()));
                }
            });
        } else {
            new Thread(() -> {
                List<Address> addresses = null;
                try {
                    addresses = geocoder.getFromLocationName(locationName, maxResults);
                } catch (IOException e) {
                    Log.e(TAG, "Search of " + locationName + " failed", e);
                }
                List<Routeable> found = toRouteables(addresses);
                handler.post(() -> listener.onRoutable(found));
            }).start();
        }
    }

    private static List<Routeable> toRouteables(List<Address> addresses) {
        List<Routeable> found = new ArrayList<>();
        if (addresses != null) {
            for (Address address : addresses) {
                if (address.hasLatitude() && address.hasLongitude()) {
                    found.add(new Routeable(address.getLatitude(), address.getLongitude()));
                }
            }
        }
        return found;
    }
}
