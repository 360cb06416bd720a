/*
 * Exposes location features to the bridge: each registered path calls a public method that reads
 * its parameters from getParams, works through a LocationProvider or the tracking preferences, and
 * answers with a status code or JSON result before calling finish. Position requests pass a
 * runtime permission step, then a provider starts a location activity, and the answer arrives
 * later in onActivityResult. Starting tracking passes three gates in order: the notification
 * permission on newer Android, the location permission, then the background location disclaimer;
 * only then are settings written to TrackingPrefs. The three providers are created once and shared
 * through the providers map.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.syvotia.mobile.PxoActivity;
import com.syvotia.mobile.R;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

import core.ActivityResultListener;
import app.navigation.GoogleMapsNavigator;
import app.navigation.TomTomNavigator;
import app.navigation.WazeNavigator;
import plugin.ActionPlugin;
import tracking.TrackingDefaults;
import tracking.TrackingPrefs;

/**
 * Bridge plugin for geolocation actions. Each action path maps to a method, and results go back to
 * the caller as codes through sendStatus or replyStatus.
 */
public class GeolocationPlugin extends ActionPlugin implements ActivityResultListener {

  private static final String TAG = GeolocationPlugin.class.getSimpleName();
  /**
   * Keyed by the names callers pass in the P parameter; filled once in the constructor and only
   * read afterwards.
   */
  private final Map<String, LocationProvider> providers; // map with all location providers

  public GeolocationPlugin(PxoActivity activity) {
    super(activity);
    this.providers = new Hashtable<>();
    // register providers
    this.providers.put("Google", new GoogleMapsNavigator(this));
    this.providers.put("TomTom", new TomTomNavigator(this));
    this.providers.put("Waze", new WazeNavigator(this));
    // register actions
    registerAction("/Get", "getPosition");
    registerAction("/Show", "showPosition");
    registerAction("/Route", "showRoute");
    registerAction("/IsProviderAvailable", "isProviderAvailable");
    registerAction("/StartTracking", "startTracking");
    registerAction("/StopTracking", "stopTracking");
  }

  /**
   * Search a provider by its name
   */
  private synchronized LocationProvider findProvider(String providerName) {
    // find specified provider
    LocationProvider provider = providers.get(providerName);
    // A named provider is returned only when it is also available; otherwise the lookup falls
    // through to any available one.
    if( (provider != null) && provider.isAvailable() ) {
      return provider;
    }

    // otherwise search active provider
    for( String key : providers.keySet() ) {
      LocationProvider p = providers.get(key);
      if(p.isAvailable()) return p;
    }

    return null;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    Log.i(TAG, "onActivityResult " + resultCode);
    // This request code must match the one LocationProvider.startLocationActivity passes to
    // startActivityForResult.
    if(requestCode == 9071436) { // location activity result
      switch(resultCode) {
        case Activity.RESULT_OK: { // position selection succeeded
          // Missing extras read as 0.0, so a result without coordinates reports position 0,0 with
          // precision 0.
          double latitude = intent.getDoubleExtra("latitude", 0.0);
          double longitude = intent.getDoubleExtra("longitude", 0.0);
          float precision = intent.getFloatExtra("accuracy", 0.0f);
          sendPosition(latitude, longitude, precision);
          break;
        }
        case Activity.RESULT_CANCELED: { // position selection canceled
          // A cancel may arrive with no intent, in which case the reply code is -1.
          int userCode = (intent != null) ? intent.getIntExtra("userCode", -1) : -1;
          replyStatus(getParams(), userCode);
          break;
        }
      }
      // Cleared for every result of this request code, including codes other than OK and canceled,
      // which send no reply.
      setPendingRequest(null);
    }
  }

  /**
   * Send position to plugin callback
   */
  private void sendPosition(double latitude, double longitude, float precision) {
    JSONObject json = new JSONObject();
    // C is 1 to mark success; LA, LG and P carry the values returned by the location activity.
    putValue(json, "C", 1);
    putValue(json, "LA", latitude);
    putValue(json, "LG", longitude);
    putValue(json, "P", precision);
    replyResult(getParams(), json);
  }

  /**
   * Get current position
   *
   *  Parameters: {
   *    "P": "<accuracy>",
   *    "T": "<timeout>",
   *    "M": <mandatory>
   *  }
   */
  public void getPosition() {
    Log.i(TAG, "getPosition");

    // Holds the requested accuracy, default A, which LocationProvider sends as the accuracy extra.
    String provider = getParams().getString("P", "A"); // requested accuracy
    // Kept as text; LocationProvider parses it to a long and leaves the extra out if it is not a
    // number.
    String timeout = getParams().getString("T", "0"); // geolocation timeout
    int mandatory = getParams().getInt("M", 0); // mandatory position flag

    // Deferred so the same request runs either at once or after the permission dialog succeeds.
    Runnable runnable = () -> this.requestPosition(provider, timeout, mandatory);
    if (!hasPermissions(LocationProvider.RUNTIME_PERMISSIONS)) {
      askPermissions(
          LocationProvider.RUNTIME_PERMISSIONS,
          getActivity().getString(R.string.title_geolocation_runtime_disclaimer),
          getActivity().getString(R.string.content_geolocation_runtime_disclaimer),
          getActivity().getString(R.string.button_ok),
          runnable,
          getPermissionCallback()
      );
    } else {
      runnable.run();
    }
  }

  /**
   * Request position once permission runtime check is successfully done
   */
  private void requestPosition(String provider, String timeout, int mandatory) {
    LocationProvider locationProvider = findProvider("provider");
    if (locationProvider != null) {
      locationProvider.startLocationActivity(provider, timeout, mandatory);
    } else {
      // -1 means no location provider is available; the request ends here without starting an
      // activity.
      sendStatus(-1);
      finish();
    }
  }

  /**
   * Check if provider is available
   *
   * { "P": "<provider_name>" }
   * Result: 1 if available, -1 otherwise
   */
  public void isProviderAvailable() {
    // An unknown or empty name gives -1; unlike findProvider there is no fallback to another
    // provider.
    String providerName = getParams().getString("P", "");
    LocationProvider provider = providers.get(providerName);
    if(provider != null && provider.isAvailable()) {
      sendStatus(1);
    } else {
      sendStatus(-1);
    }
    finish();
  }

  /**
   * Show formatted address
   * <p>
   * { "P": "<provider_name>", "A": "<address>", "LA": "<latitude>", "LG": "<longitude>", "Z": "<zoom>"}
   */
  public void showPosition() {
    Log.i(TAG, "showPosition");

    String providerName = getParams().getString("P", "");
    // Defaults let a call with only coordinates, or with nothing at all, still reach the provider;
    // zoom defaults to 17.
    String formattedAddress = getParams().getString("A", "1 Example Street, Sample City");
    String latitude = getParams().getString("LA", "0");
    String longitude = getParams().getString("LG", "0");
    String zoom = getParams().getString("Z", "17");

    LocationProvider provider = this.findProvider(providerName);
    // With no available provider nothing is shown and no status is sent, but finish still ends the
    // request.
    if(provider != null) provider.showPosition(formattedAddress, latitude, longitude, zoom);

    this.finish();
  }

  /**
   * Show route
   * <p>
   * { "P": "<provider_name>", "DA": "<address>", "DLA": "<latitude>", "DLG": "<longitude>", "Z": "<zoom>"}
   */
  public void showRoute() {
    Log.i(TAG, "showRoute");

    String providerName = getParams().getString("P", "");
    String destinationFormattedAddress = getParams().getString("DA", "1 Example Street, Sample City");
    String destinationLatitude = getParams().getString("DLA", "0");
    String destinationLongitude = getParams().getString("DLG", "0");
    String zoom = getParams().getString("Z", "17");

    LocationProvider provider = this.findProvider(providerName);
    // As in showPosition, no available provider means finish without a status.
    if(provider != null) provider.showRoute(destinationFormattedAddress, destinationLatitude, destinationLongitude, zoom);

    this.finish();
  }

  public void startTracking() {
    Log.i(TAG, "startTracking");

    // On API 33 and above tracking needs the notification permission already granted; this method
    // does not ask for it and answers -6.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && !hasPermissions(LocationProvider.NOTIFICATION_PERMISSIONS)) {

      Log.w(TAG, "No notification permission granted for geolocation service. Aborting process");
      sendStatus(-6);
      finish();
    } else {
      Runnable startTrackingServiceRunnable = () -> {
        // This may run after permission dialogs, so the activity is checked again; status 0
        // reports it is not ready.
        if (!isActivityReady(getActivity())) {
          sendStatus(0);
          finish();
        } else {
          String tid = getParams().getString("I", "");
          String endpoint = getParams().getString("U", "");
          if (tid == null || tid.length() <= 0 || endpoint == null || endpoint.length() <= 0) {
            sendStatus(-2);
          } else {
            Context ctx = getActivity().getBaseContext();
            TrackingPrefs.setTechId(ctx, tid);
            TrackingPrefs.setUrl(ctx, endpoint);
            TrackingPrefs.setForcedInterval(ctx, getParams().getInt("F", 1200));
            TrackingPrefs.setIntervalUpdate(ctx, getParams().getInt("T", 150));
            TrackingPrefs.setDistance(ctx, getParams().getDouble("D", TrackingDefaults.defaultDistance));
            TrackingPrefs.setMinimalSize(ctx, getParams().getInt("N", 1));
            // Set after all other settings are stored, so they are in place when tracking is
            // marked active.
            TrackingPrefs.setActive(ctx, true);
            sendStatus(1);
          }
          finish();
        }
      };

      // The background step runs only after the location permission step, so its disclaimer comes
      // once foreground location is handled.
      Runnable askLocationPermissionRunnable = () -> {
        this.requestBackgroundPermission(startTrackingServiceRunnable);
      };

      if (!hasPermissions(LocationProvider.RUNTIME_PERMISSIONS)) {
        askPermissions(
            LocationProvider.RUNTIME_PERMISSIONS,
            getActivity().getString(R.string.title_geolocation_runtime_disclaimer),
            getActivity().getString(R.string.content_geolocation_runtime_disclaimer),
            getActivity().getString(R.string.button_ok),
            askLocationPermissionRunnable,
            getPermissionCallback()
        );
      } else {
        askLocationPermissionRunnable.run();
      }
    }
  }

  /**
   * Show the background location disclaimer when needed, then run the given task
   */
  private void requestBackgroundPermission(Runnable startTrackingRunnable) {
    boolean disclaimerNeeded = false;

    // API 29 shows the disclaimer whenever background permission is missing, API 30 and above only
    // when the system asks for a rationale, and older versions skip it and start at once.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
      disclaimerNeeded = !hasPermissions(LocationProvider.BACKGROUND_PERMISSIONS);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      disclaimerNeeded = getActivity().shouldShowRequestPermissionRationale(LocationProvider.BACKGROUND_PERMISSIONS[0]);
    }

    if (disclaimerNeeded) {
      askPermissions(
          LocationProvider.BACKGROUND_PERMISSIONS,
          getActivity().getString(R.string.title_background_geolocation_disclaimer),
          getActivity().getString(R.string.content_background_geolocation_disclaimer),
          getActivity().getString(R.string.button_background_geolocation_positive),
          startTrackingRunnable,
          getPermissionCallback()
      );
    } else {
      startTrackingRunnable.run();
    }
  }

  public void stopTracking() {
    Log.i(TAG, "stopTracking");

    if (!isActivityReady(getActivity())) {
      sendStatus(0);
      finish();
      return;
    }

    // Without location permissions the answer is -6 and the active flag is left unchanged.
    if (!hasPermissions(LocationProvider.LOCATION_PERMISSIONS)) {
      sendStatus(-6);
    } else {
      Context ctx = getActivity().getBaseContext();
      TrackingPrefs.setActive(ctx, false);
      sendStatus(1);
    }

    finish();
  }
}
