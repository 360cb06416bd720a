// Stand-in for the TomTom navigation app client library (com.tomtom.navapp): the client of the TomTom navigation app.
package com.tomtom.navapp;

import android.content.Context;

public class NavAppClient {

    static final String NAV_APP_PACKAGE = "com.tomtom.navpad.navapp";

    public static final class Factory {
        private Factory() {
        }

        public static NavAppClient make(Context context, ErrorCallback errorCallback) {
            return new NavAppClient(context, errorCallback);
        }
    }

    private final GeoCoder geoCoder;
    private final LocationManager locationManager;
    private final TripManager tripManager;

    private NavAppClient(Context context, ErrorCallback errorCallback) {
        this.geoCoder = new GeoCoder(context);
        this.locationManager = new LocationManager(context, errorCallback);
        this.tripManager = new TripManager();
    }

    public GeoCoder getGeoCoder() {
        return geoCoder;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public TripManager getTripManager() {
        return tripManager;
    }

    public Routeable makeRouteable(double latitude, double longitude) {
        return new Routeable(latitude, longitude);
    }
}
