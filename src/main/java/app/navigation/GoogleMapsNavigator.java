/*
 * Opens the Google Maps app, or any app that handles the same URIs, from the plugin's activity.
 * isAvailable checks that the package is installed, showPosition fires a geo: view intent, and
 * showRoute starts turn-by-turn navigation, sending the user to the store listing when nothing
 * handles the navigation URI. Coordinates of "0","0" make both methods use the address as a query
 * instead.
 */
package app.navigation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.bridge.GeolocationPlugin;
import app.bridge.LocationProvider;

public class GoogleMapsNavigator extends LocationProvider {
    public GoogleMapsNavigator(GeolocationPlugin geolocationPlugin) {
        super(geolocationPlugin);
    }

    @Override
    public boolean isAvailable() {
        // getPackageInfo throws NameNotFoundException when the package is absent, so reaching the
        // return means it is installed.
        PackageManager packageManager = getPlugin().getActivity().getPackageManager();
        try {
            packageManager.getPackageInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void showPosition(String address, String latitude, String longitude, String zoom) {
        String location;
        // "0","0" coordinates mean the address has to be searched
        if ("0".equals(latitude) && "0".equals(longitude)) {
            location = "0,0?q=" + address + "&z=" + zoom;
        } else {
            // For example "48.85","2.35" with zoom "12" gives geo:48.85,2.35?z=12.
            location = latitude + "," + longitude + "?z=" + zoom;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + location));
        getPlugin().getActivity().startActivity(intent);
    }

    @Override
    public void showRoute(String address, String latitude, String longitude, String zoom) {
        Uri uri;
        String query;
        if ("0".equals(latitude) && "0".equals(longitude)) {
            query = "q=" + address;
        } else {
            query = "q=" + latitude + "," + longitude;
        }
        try {
            uri = Uri.parse("google.navigation:" + query);
            getPlugin().getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
            // The early return keeps the store fallback from also launching after a successful
            // start.
            return;
        } catch (ActivityNotFoundException e) {
            uri = Uri.parse("market://details?id=com.google.android.apps.maps");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        getPlugin().getActivity().startActivity(intent);
    }
}
