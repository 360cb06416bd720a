/*
 * Persists the tracking module's settings and its point cache in the app's default
 * SharedPreferences, using static methods that take a Context. Points are appended as JSON objects
 * to an array stored under one of two cache keys. The key that receives points is itself stored as
 * the current batch, and the key last drained is stored as the previous batch. drainCurrentBatch
 * hands out the current array and redirects new points to the other key. After that,
 * clearPreviousBatch discards the drained array, while mergePreviousBatch folds it back into the
 * current one.
 */
package tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the shared memory (and by extension the "cache") of this module
 */
public class TrackingPrefs {

    private static final String tag = TrackingPrefs.class.getSimpleName();

    private static final String PREF_ACTIVE = "pxo_tracking_active";
    private static final String PREF_TECH_ID = "pxo_tracking_tech_id";
    private static final String PREF_URL = "pxo_tracking_url";
    private static final String PREF_MINIMAL_TRIP_SIZE = "pxo_tracking_minimal_size";
    private static final String PREF_MINIMAL_INTERVAL_UPDATE = "pxo_tracking_interval_update";
    private static final String PREF_MINIMAL_DISTANCE = "pxo_tracking_distance";
    private static final String PREF_FORCED_INTERVAL = "pxo_tracking_forced_interval";
    private static final String PREF_LAST_SUBMISSION = "pxo_tracking_last_submission_date";
    private static final String PREF_ACTIVE_SINCE = "pxo_tracking_active_since";
    private static final String PREF_CACHE_CURRENT_BATCH = "pxo_tracking_cache_current_batch";
    private static final String PREF_CACHE_PREVIOUS_BATCH = "pxo_tracking_cache_previous_batch";
    /**
     * MAIN and AUX are also saved as values under the current-batch and previous-batch keys.
     * Renaming them leaves any saved batch under a name that switchBatch no longer produces.
     */
    private static final String PREF_CACHE_MAIN = "pxo_tracking_cache_first";
    private static final String PREF_CACHE_AUX = "pxo_tracking_cache_second";
    private static final String PREF_STOP_SINCE = "pxo_tracking_stop_since";

    public static void setMinimalSize(Context context, int size) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putInt(TrackingPrefs.PREF_MINIMAL_TRIP_SIZE, size).apply();
    }
    private static void setPreviousBatch(Context context, String value) {
        TrackingPrefs.putString(context, TrackingPrefs.PREF_CACHE_PREVIOUS_BATCH, value);
        Log.d(TrackingPrefs.tag, "Previous case updated => " + value);
    }
    public static void setTechId(Context context, String id) {
        TrackingPrefs.putString(context, TrackingPrefs.PREF_TECH_ID, id);
        Log.d(TrackingPrefs.tag, "Id Technician updated => " + id);
    }
    public static void setIntervalUpdate(Context context, int intervalUpdate) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(TrackingPrefs.PREF_MINIMAL_INTERVAL_UPDATE, intervalUpdate).apply();
        Log.d(TrackingPrefs.tag, "Interval set inserted => " + intervalUpdate);
    }
    /**
     * The flag and the matching start or stop timestamp are committed together by one apply. Only
     * the timestamp for the new state changes; the other keeps its last value.
     */
    public static void setActive(Context context, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(TrackingPrefs.PREF_ACTIVE, value);
        if (value) {
            editor.putLong(TrackingPrefs.PREF_ACTIVE_SINCE, System.currentTimeMillis());
        } else {
            editor.putLong(TrackingPrefs.PREF_STOP_SINCE, System.currentTimeMillis());
        }
        editor.apply();
        Log.d(TrackingPrefs.tag, "Value inserted => " + value);
    }
    public static void setUrl(Context context, String url) {
        TrackingPrefs.putString(context, TrackingPrefs.PREF_URL, url);
        Log.d(TrackingPrefs.tag, "URL to send inserted => " + url);
    }
    /**
     * Reads the array stored under cache, appends one point object and writes the whole array
     * back. Stored text of length 0 or 1 counts as no array, so a new one is started. If the text
     * does not parse, or a number is not finite, the JSONException is printed and the cache stays
     * unchanged.
     */
    private static void appendToCache(Context context, String cache, TrackingPoint point) {
        try {
            JSONObject jObject;
            String retrieval = PreferenceManager.getDefaultSharedPreferences(context).getString(cache, "");
            JSONArray jArray;
            if (retrieval != null && retrieval.length() > 1) {
                jArray = new JSONArray(retrieval);
            } else {
                jArray = new JSONArray();
            }

            // Accuracy is stored as "precision" and the timestamp as "geolocDate". This is the
            // JSON shape that drainCurrentBatch returns.
            jObject = new JSONObject();
            jObject.put("assetId", point.getAssetId());
            jObject.put("longitude", point.getLongitude());
            jObject.put("latitude", point.getLatitude());
            jObject.put("precision", point.getAccuracy());
            jObject.put("geolocDate", point.getTime());
            jObject.put("event", point.getEvent());

            jArray.put(jObject);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString(cache, jArray.toString());
            editor.apply();

            Log.i(TrackingPrefs.tag, "Value inserted => " + jObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes to whichever key is current at call time. After a drain that is the other key, so new
     * points never land in the drained array.
     */
    public static void addPoint(Context context, TrackingPoint point) {
        TrackingPrefs.appendToCache(context, TrackingPrefs.getCurrentBatch(context), point);
    }
    /**
     * Records the old key as previous and flips current between MAIN and AUX. Any stored value
     * other than MAIN, compared ignoring case, flips to MAIN. apply updates the in-memory
     * preferences at once, so later reads see the new keys.
     */
    private static void switchBatch(Context context) {
        String current = TrackingPrefs.getCurrentBatch(context);
        TrackingPrefs.setPreviousBatch(context, current);
        TrackingPrefs.setCurrentBatch(context, current.equalsIgnoreCase(TrackingPrefs.PREF_CACHE_MAIN) ? TrackingPrefs.PREF_CACHE_AUX : TrackingPrefs.PREF_CACHE_MAIN);
    }
    /**
     * Example: a drain left previous = MAIN holding [a,b] and current = AUX holding [c]. The merge
     * stores [a,b,c] under AUX, then clearPreviousBatch removes MAIN and sets previous to AUX.
     */
    public static void mergePreviousBatch(Context context) {
        TrackingPrefs.mergeBatch(context, TrackingPrefs.getPreviousBatch(context), TrackingPrefs.getCurrentBatch(context));
        TrackingPrefs.clearPreviousBatch(context);
    }
    private static void mergeBatch(Context context, String fromCase, String toCase) {
        TrackingPrefs.appendBatch(context, fromCase, toCase);
    }
    /**
     * Writes the combined content to toCase and leaves fromCase untouched. When both texts are
     * longer than one character, toCase's elements are appended after fromCase's, so older points
     * come first. Otherwise the raw strings are concatenated, which keeps whichever side is
     * non-empty; for example, "" plus "[c]" gives "[c]".
     */
    private static void appendBatch(Context context, String fromCase, String toCase) {
        String text = PreferenceManager.getDefaultSharedPreferences(context).getString(fromCase, "");
        String toText = PreferenceManager.getDefaultSharedPreferences(context).getString(toCase, "");
        // both batches hold JSON arrays, so their elements are joined into one array
        if (text != null && text.length() > 1 && toText != null && toText.length() > 1) {
            try {
                JSONArray merged = new JSONArray(text);
                JSONArray toArray = new JSONArray(toText);
                for (int index = 0; index < toArray.length(); index++) {
                    merged.put(toArray.get(index));
                }
                text = merged.toString();
            } catch (JSONException e) {
                text += toText;
            }
        } else {
            text += toText;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(toCase, text);
        editor.apply();

        Log.d(TrackingPrefs.tag, "Value copied from " + fromCase + " To " + toCase + " => " + text);
    }
    /**
     * Counts only the current batch; a drained batch still stored under the previous key is not
     * included. Returns 0 for empty, one-character or unparsable text.
     */
    public static int getCachedCount(Context context) {
        String retrieval = PreferenceManager.getDefaultSharedPreferences(context).getString(TrackingPrefs.getCurrentBatch(context), "");
        if (retrieval != null && retrieval.length() > 1) {
            try {
                return (new JSONArray(retrieval)).length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
    /**
     * Deletes the points under the previous key, then points previous at the current key. Both
     * names then resolve to the same key until the next drain.
     */
    public static void clearPreviousBatch(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().remove(TrackingPrefs.getPreviousBatch(context)).apply();
        TrackingPrefs.setPreviousBatch(context, TrackingPrefs.getCurrentBatch(context));
    }
    /**
     * Defaults to MAIN, so points go to MAIN before any switch.
     */
    private static String getCurrentBatch(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(TrackingPrefs.PREF_CACHE_CURRENT_BATCH, TrackingPrefs.PREF_CACHE_MAIN);
    }
    /**
     * Defaults to 1200 when never set.
     */
    public static int getForcedInterval(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt(TrackingPrefs.PREF_FORCED_INTERVAL, 1200);
    }
    /**
     * When never set, this returns the current time, so an elapsed time computed from it is about
     * zero.
     */
    public static long getLastSubmissionDate(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getLong(TrackingPrefs.PREF_LAST_SUBMISSION, System.currentTimeMillis());
    }
    /**
     * Same default as above: the current time until setActive(true) has stored one.
     */
    public static long getActiveSince(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getLong(TrackingPrefs.PREF_ACTIVE_SINCE, System.currentTimeMillis());
    }
    /**
     * The value is stored as a float. Going through its decimal string avoids widening artifacts:
     * 0.1f yields 0.1 rather than 0.10000000149011612. Defaults to 300.0.
     */
    public static Double getDistance(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return Double.parseDouble(String.valueOf(sharedPref.getFloat(TrackingPrefs.PREF_MINIMAL_DISTANCE,TrackingDefaults.defaultDistance.floatValue())));
    }
    public static int getMinimalSize(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt(TrackingPrefs.PREF_MINIMAL_TRIP_SIZE, 1);
    }
    /**
     * Also defaults to MAIN, so before the first drain, previous and current name the same key.
     */
    private static String getPreviousBatch(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(TrackingPrefs.PREF_CACHE_PREVIOUS_BATCH, TrackingPrefs.PREF_CACHE_MAIN);
    }
    /**
     * Returns "0" when no id was stored.
     */
    public static String getTechId(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(TrackingPrefs.PREF_TECH_ID, "0");
    }
    /**
     * Defaults to 150 when never set.
     */
    public static int getIntervalUpdate(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt(TrackingPrefs.PREF_MINIMAL_INTERVAL_UPDATE, 150);
    }
    public static String getUrl(Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getString(TrackingPrefs.PREF_URL, "");
    }
    /**
     * False until setActive(true) has run.
     */
    public static boolean isActive(Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(TrackingPrefs.PREF_ACTIVE, false);
    }
    /**
     * Returns the current batch's JSON text, or an empty string if nothing was stored, and
     * redirects new points to the other key. The returned points stay stored under the previous
     * key until clearPreviousBatch or mergePreviousBatch handles them.
     */
    public static String drainCurrentBatch(Context context) {
        return TrackingPrefs.readBatch(context,TrackingPrefs.getCurrentBatch(context));
    }
    /**
     * The caller resolves the key before switchBatch runs, so the read targets the batch just
     * retired, not the new current one.
     */
    private static String readBatch(Context context, String key) {
        TrackingPrefs.switchBatch(context);
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }
    private static void setCurrentBatch(Context context, String value) {
        TrackingPrefs.putString(context, TrackingPrefs.PREF_CACHE_CURRENT_BATCH, value);
        Log.d(TrackingPrefs.tag, "Current case updated  => " + value);
    }
    public static void setForcedInterval(Context context, int interval) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putInt(TrackingPrefs.PREF_FORCED_INTERVAL, interval).apply();
        Log.d(TrackingPrefs.tag, "Forced Interval inserted => " + interval);
    }
    private static void putString(Context context, String key, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }
    public static void setLastSubmissionDate(Context context, long date) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putLong(TrackingPrefs.PREF_LAST_SUBMISSION, date).apply();
        Log.d(TrackingPrefs.tag, "Last submission time inserted => " + date);
    }
    /**
     * Narrowed to float for storage, so precision beyond float is lost. A null distance throws
     * NullPointerException.
     */
    public static void setDistance(Context context, Double distance) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPref.edit().putFloat(TrackingPrefs.PREF_MINIMAL_DISTANCE, distance.floatValue()).apply();
    }
}
