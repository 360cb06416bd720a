/*
 * Drives the TomTom navigation app through its client library: ensureClient creates a NavAppClient
 * lazily, and that client supplies the geocoder, location manager and trip manager each operation
 * needs. When both coordinates are "0", showPosition and showRoute geocode the address and
 * continue with the first match; otherwise they go straight to displaying a location or planning a
 * trip to it. startLocationActivity asks for the current position and answers the plugin through
 * routeListener, which replies and then finishes the plugin. Library failures reported through
 * errorCallback drop the client, so the next call builds a fresh one.
 */
package app.navigation;

import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.tomtom.navapp.ErrorCallback;
import com.tomtom.navapp.GeoCoder;
import com.tomtom.navapp.LocationManager;
import com.tomtom.navapp.NavAppClient;
import com.tomtom.navapp.NavAppError;
import com.tomtom.navapp.Routeable;
import com.tomtom.navapp.Trip;
import com.tomtom.navapp.TripManager;

import java.util.List;

import org.json.JSONObject;

import app.bridge.GeolocationPlugin;
import app.bridge.LocationProvider;

import plugin.ActionPlugin;

public class TomTomNavigator extends LocationProvider {
    private static final String TAG = TomTomNavigator.class.getSimpleName();
    private GeoCoder geoCoder;
    private LocationManager locationManager;
    private NavAppClient navClient;
    private Trip.PlanListener planListener;
    private TripManager tripManager;
    /**
     * Last trip whose planning returned PLAN_OK; only planListener writes it.
     */
    private Trip currentTrip = null;
    private ErrorCallback errorCallback = new ErrorCallback() {
        @Override
        public void onError(NavAppError navAppError) {
            Log.e(TomTomNavigator.TAG, "onError(" + navAppError.getErrorMessage() + ")\n" + navAppError.getStackTraceString());
            // Clearing the client makes the next ensureClient call create a new one instead of
            // reusing the one that reported the error.
            TomTomNavigator.this.navClient = null;
        }
    };
    private final LocationManager.DisplayLocationListener displayListener = new LocationManager.DisplayLocationListener() {
        @Override
        public void onDisplayLocationResult(LocationManager.DisplayLocationResult displayLocationResult) {
            if (LocationManager.DisplayLocationResult.LOCATION_NOT_FOUND.equals(displayLocationResult)) {
                Log.e(TomTomNavigator.TAG, "Invalid lat/lon entered");
            }
        }
    };
    /**
     * Shared reply path for current-location requests: it builds one JSON object, replies with the
     * plugin's stored params, then finishes the plugin.
     */
    private final Routeable.Listener routeListener = new Routeable.Listener() {
        @Override
        public void onRoutable(Routeable routeable) {
            ActionPlugin plugin = TomTomNavigator.this.getPlugin();
            JSONObject json = new JSONObject();
            if (routeable != null) {
                Log.d(TomTomNavigator.TAG, "received position : [" + routeable.getLatitude() + "--" + routeable.getLongitude() + "]");
                plugin.putValue(json, "C", 1);
                plugin.putValue(json, "LA", routeable.getLatitude());
                plugin.putValue(json, "LG", routeable.getLongitude());
                plugin.putValue(json, "P", 20.0f);
            } else {
                plugin.putValue(json, "C", -1);
            }
            plugin.replyResult(plugin.getParams(), json);
            plugin.finish();
        }
    };

    public TomTomNavigator(GeolocationPlugin geolocationPlugin) {
        super(geolocationPlugin);
        this.navClient = null;
        this.locationManager = null;
        this.tripManager = null;
        this.geoCoder = null;
        // Trip planning is asynchronous, and the result arrives here after planTrip has already
        // asked to display the destination.
        this.planListener = new Trip.PlanListener() {
            @Override
            public void onTripPlanResult(Trip trip, Trip.PlanResult planResult) {
                ActionPlugin plugin = TomTomNavigator.this.getPlugin();
                Log.d(TomTomNavigator.TAG, "onTripPlanResult result[" + planResult + "]");
                Toast.makeText(plugin.getActivity(), "Trip plan result [" + planResult + "]", Toast.LENGTH_SHORT).show();
                Log.d(TomTomNavigator.TAG, "Trip plan result [" + planResult + "]");
                if (Trip.PlanResult.PLAN_OK.equals(planResult)) {
                    TomTomNavigator.this.currentTrip = trip;
                }
            }
        };
    }

    private void geocodeLocation(final String address, final boolean planRoute) {
        // Requires navClient to be non-null; every caller runs ensureClient first.
        this.geoCoder = this.navClient.getGeoCoder();
        Log.d(TAG, "> getting Lat/Lon from string[" + address + "]");
        this.geoCoder.getRouteableFromLocationName(address, 1, new Routeable.ListListener() {
            @Override
            public void onRoutable(List<Routeable> list) {
                Log.d(TomTomNavigator.TAG, "> onRoutable received a List with size[" + list.size() + "]");
                // With no match nothing is displayed and no reply is sent; the caller only sees
                // the log line.
                if (list.size() == 0) {
                    Log.d(TomTomNavigator.TAG, "No address found\n");
                    return;
                }
                Routeable routeable = list.get(0);
                if (planRoute) {
                    // Coordinates are turned back into strings because planTrip and showLocation
                    // take the same string form as the public methods and parse it again.
                    TomTomNavigator.this.planTrip(String.valueOf(routeable.getLatitude()), String.valueOf(routeable.getLongitude()));
                } else {
                    TomTomNavigator.this.showLocation(String.valueOf(routeable.getLatitude()), String.valueOf(routeable.getLongitude()));
                }
            }
        });
    }

    private void planTrip(String latitude, String longitude) {
        this.tripManager = this.navClient.getTripManager();
        // parseDouble throws NumberFormatException for non-numeric input, so both coordinates must
        // be plain decimal strings.
        Routeable routeable = this.navClient.makeRouteable(Double.parseDouble(latitude), Double.parseDouble(longitude));
        Log.d(TAG, "planTrip planning to lat[" + routeable.getLatitude() + "] lon[" + routeable.getLongitude() + "]");
        this.tripManager.planTrip(routeable, this.planListener);
        // The destination is displayed immediately, without waiting for planListener to report the
        // plan result.
        showLocation(latitude, longitude);
    }

    private void showLocation(String latitude, String longitude) {
        this.locationManager = this.navClient.getLocationManager();
        Routeable routeable = this.navClient.makeRouteable(Double.parseDouble(latitude), Double.parseDouble(longitude));
        Log.d(TAG, "displaying location lat[" + routeable.getLatitude() + "] lon[" + routeable.getLongitude() + "]");
        this.locationManager.displayLocation(routeable, "Preview the Location", this.displayListener);
    }

    @Override
    public void startLocationActivity(String provider, String timeout, int mandatory) {
        // Even when no client can be created, a reply is still sent through routeListener with
        // null, so the plugin is finished either way.
        if (!ensureClient()) {
            this.routeListener.onRoutable(null);
            return;
        }
        // The current position is delivered asynchronously to routeListener.
        this.locationManager = this.navClient.getLocationManager();
        this.locationManager.getCurrentLocation(this.routeListener);
    }

    @Override
    public boolean isAvailable() {
        PackageManager packageManager = getPlugin().getActivity().getPackageManager();
        try {
            packageManager.getPackageInfo("com.tomtom.navpad.navapp", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void showPosition(String address, String latitude, String longitude, String zoom) {
        // Without a client the request is dropped, leaving only the log written by ensureClient.
        if (!ensureClient()) {
            return;
        }
        if ("0".equals(latitude) && "0".equals(longitude)) {
            geocodeLocation(address, false);
        } else {
            showLocation(latitude, longitude);
        }
    }

    @Override
    public void showRoute(String address, String latitude, String longitude, String zoom) {
        if (!ensureClient()) {
            return;
        }
        if ("0".equals(latitude) && "0".equals(longitude)) {
            geocodeLocation(address, true);
        } else if (this.navClient != null) {
            planTrip(latitude, longitude);
        } else {
            Log.e(TAG, "Invalid lat/lon entered");
        }
    }

    /**
     * Returns true when a client already exists or was just created. Only a RuntimeException from
     * the factory makes it return false, which leaves navClient null.
     */
    public boolean ensureClient() {
        if (this.navClient == null) {
            try {
                this.navClient = NavAppClient.Factory.make(getPlugin().getActivity(), this.errorCallback);
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed creating NavAppClient", e);
                return false;
            }
        }
        return true;
    }
}
