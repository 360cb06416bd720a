// Stand-in for Google Play services' GoogleApiAvailability (play-services-base): availability of this host's location services.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;

/**
 * On this host the location services are Android's LocationManager: they are available when the
 * device has one with at least one location provider.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * @return ConnectionResult.SUCCESS, or SERVICE_MISSING when the device has no location provider
     */
    public int isGooglePlayServicesAvailable(Context context) {
        // This stub looks for location providers, unlike Google Play services, which checks that
        // its own services are installed and current.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || locationManager.getAllProviders().isEmpty()) {
            return ConnectionResult.SERVICE_MISSING;
        }
        return ConnectionResult.SUCCESS;
    }

    /**
     * A dialog telling the user about the error. This host has nothing to install or update, so no
     * activity is started for requestCode. Null for SUCCESS, as there is nothing to tell.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Location services")
                .setMessage("Location services are not available on this device (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
