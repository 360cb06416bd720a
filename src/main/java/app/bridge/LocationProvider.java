/*
 * Base for the navigation providers: subclasses say whether they are available and how to show a
 * position or a route, while the shared code starts the position picker activity and checks device
 * location settings. It holds the owning GeolocationPlugin to reach the activity and reply to the
 * caller, and its permission arrays are the ones the plugin checks before each action.
 */
package app.bridge;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import com.syvotia.mobile.ui.LocationActivity;

import plugin.ActionPlugin;

public abstract class LocationProvider {

  private static final String TAG = LocationProvider.class.getSimpleName();

  /**
   * Checked before getPosition and startTracking request or start anything.
   */
  public static final String[] RUNTIME_PERMISSIONS = {
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_NETWORK_STATE
  };

  /**
   * Index 0 is used for the rationale check in GeolocationPlugin.requestBackgroundPermission.
   */
  @TargetApi(29)
  public static final String[] BACKGROUND_PERMISSIONS = {
      Manifest.permission.ACCESS_BACKGROUND_LOCATION
  };

  @TargetApi(33)
  public static final String[] NOTIFICATION_PERMISSIONS = {
      Manifest.permission.POST_NOTIFICATIONS
  };

  /**
   * Location permissions checked before tracking is stopped
   */
  public static final String[] LOCATION_PERMISSIONS = {
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION
  };

  private GeolocationPlugin plugin;

  protected LocationProvider(GeolocationPlugin plugin) {
    this.plugin = plugin;
  }

  public abstract boolean isAvailable();

  protected GeolocationPlugin getPlugin() {
    return this.plugin;
  }

  /**
   * Start position choice activity
   */
  public void startLocationActivity(String provider, String timeout, int mandatory) {
    ActionPlugin actionPlugin = this.getPlugin();

    // Needs device location by GPS or network and a ready activity; otherwise the caller gets -5
    // and the request ends.
    if(isLocationEnabled() && ActionPlugin.isActivityReady(plugin.getActivity())) { // available

      // create intent for activity requested
      Intent activity = new Intent(
          actionPlugin.getActivity(),
          LocationActivity.class
      );
      activity.setAction(Intent.ACTION_SEARCH);
      activity.putExtra("accuracy", provider);
      activity.putExtra("mandatory", mandatory);
      try {
        // A timeout such as "30" is sent as 30L; text like "abc" leaves the extra out.
        activity.putExtra("timeout", Long.parseLong(timeout));
      } catch (NumberFormatException e) {
        Log.d(TAG, "Timeout " + timeout + " is not a number: LocationActivity keeps its default");
      }

      // launch activity
      Log.i(TAG, "Starting activity");
      // The result comes back to GeolocationPlugin.onActivityResult under this same request code.
      actionPlugin.getActivity().startActivityForResult(activity, 9071436);

    } else { // unavailable
      actionPlugin.replyStatus(actionPlugin.getParams(), -5);
      actionPlugin.finish();
    }
  }

  public boolean isLocationEnabled() {
    LocationManager locationManager =
        (LocationManager) plugin.getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }

  public abstract void showPosition(String address, String latitude, String longitude, String zoom);

  public abstract void showRoute(String address, String latitude, String longitude, String zoom);
}
