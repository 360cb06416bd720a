/*
 * Saves a push token and the time it was stored in the app's default shared preferences. Nothing
 * is written for a null context or a null or empty token.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Helper to manipulate GCM data
 */
public class GcmPrefs {

	/**
	 * Store GCM id token
	 */
	public static void saveGcmToken(Context activity, String token) {
		if (activity != null && token != null && token.length()!=0) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
			preferences.edit().putString("gcmToken", token).apply();
			// The timestamp is in milliseconds since the epoch.
			preferences.edit().putLong("lastGcmUpdate", System.currentTimeMillis()).apply();
		}
	}

}
