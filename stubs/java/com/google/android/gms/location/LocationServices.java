// Stand-in for Google Play services' LocationServices API and fused location provider (play-services-location): fixes come from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    /**
     * The location API, handed to GoogleApiClient.Builder.addApi
     */
    public static final class Api {
        private Api() {
        }
    }

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    /**
     * Fused location: the newest known fix of all providers, and updates from the provider that fits
     * the request's priority.
     */
    public static final class FusedLocationProviderApi {

        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        private FusedLocationProviderApi() {
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            checkConnected(client);
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        private static void checkConnected(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }

        /**
         * @return the newest last known location of the enabled providers, or null
         */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        /**
         * High accuracy takes GPS first, the other priorities the network first; the other one
         * serves when the first is off. Nothing is asked when both are off.
         */
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        LocationListener listener) {
            LocationManager manager = locationManager(client);
            String first = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            String second = LocationManager.GPS_PROVIDER.equals(first)
                    ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            String provider = manager.isProviderEnabled(first) ? first
                    : manager.isProviderEnabled(second) ? second : null;
            if (provider == null) {
                return;
            }
            removeLocationUpdates(client, listener);
            android.location.LocationListener androidListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(@NonNull Location location) {
                    listener.onLocationChanged(location);
                }
            };
            listeners.put(listener, androidListener);
            // Fixes always arrive on the main looper in this stub, unlike Google Play services,
            // which delivers them on the calling thread's looper.
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, androidListener, Looper.getMainLooper());
        }

        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            checkConnected(client);
            android.location.LocationListener androidListener = listeners.remove(listener);
            if (androidListener != null) {
                LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
                manager.removeUpdates(androidListener);
            }
        }
    }
}
