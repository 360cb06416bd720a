// Stand-in for the TomTom navigation app client library (com.tomtom.navapp): a place the navigation app can go to.
package com.tomtom.navapp;

import java.util.List;

public final class Routeable {

    public interface Listener {
        void onRoutable(Routeable routeable);
    }

    public interface ListListener {
        void onRoutable(List<Routeable> list);
    }

    private final double latitude;
    private final double longitude;

    Routeable(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    boolean isOnEarth() {
        return latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0;
    }
}
