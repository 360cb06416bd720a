/*
 * Base for plugins that move typed values between a JSON array of descriptors and an Android
 * Bundle. Each descriptor names a key N and a type code T; on input it also carries a value V.
 * jsonToBundle writes the values into a new Bundle. bundleToJson uses the same descriptors to read
 * the keys back out, producing one entry per descriptor with V, N and C.
 */
package app.bridge;

import android.os.Bundle;
import android.util.Log;

import com.syvotia.mobile.PxoActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plugin.ActionPlugin;

public abstract class BundlePlugin extends ActionPlugin {
  protected static final String TAG = BundlePlugin.class.getSimpleName();

  protected BundlePlugin(final PxoActivity activity) {
    super(activity);
  }

  /**
   * V is stored first, then N and C are copied from the descriptor. If the descriptor lacks N, the
   * JSONException is only logged and the entry keeps V alone; if it lacks C, the entry keeps V and
   * N.
   */
  public void addExtraEntry(final JSONObject entry, final Object value, final JSONObject intentEntry) {
    try {
      putValue(entry, "V", value);
      putValue(entry, "N", intentEntry.getString("N"));
      putValue(entry, "C", intentEntry.getString("C"));
    }
    catch (final JSONException ex) {
      Log.e(TAG, ex.toString());
    }
  }

  /**
   * Type codes are B, D, I, S and their list forms AB, AD, AI, AS. A missing T, N or V throws
   * JSONException, and an unknown T throws IllegalStateException; either way no Bundle is
   * returned. When two entries share a name, the later one overwrites the earlier.
   */
  protected Bundle jsonToBundle(final JSONArray extra) throws JSONException {
    final Bundle bundle = new Bundle();
    for (int i = 0; i < extra.length(); i++) {
      final JSONObject entry = extra.getJSONObject(i);
      final String entryType = entry.getString("T");
      final String entryName = entry.getString("N");
      switch (entryType) {
        case "B":
          bundle.putBoolean(entryName, entry.getBoolean("V"));
          break;
        case "D":
          bundle.putDouble(entryName, entry.getDouble("V"));
          break;
        case "I":
          bundle.putInt(entryName, entry.getInt("V"));
          break;
        case "S":
          bundle.putString(entryName, entry.getString("V"));
          break;
        case "AB": {
          final JSONArray value = entry.getJSONArray("V");
          final ArrayList<Boolean> list = new ArrayList<>();
          for (int j = 0; j < value.length(); j++)
            list.add(value.getBoolean(j));
          // Bundle has no typed putter for Boolean or Double lists, so these two are stored as
          // Serializable ArrayLists. Int and string lists use the typed list putters.
          bundle.putSerializable(entryName, list);
          break;
        }
        case "AD": {
          final JSONArray value = entry.getJSONArray("V");
          final ArrayList<Double> list = new ArrayList<>();
          for (int j = 0; j < value.length(); j++)
            list.add(value.getDouble(j));
          bundle.putSerializable(entryName, list);
          break;
        }
        case "AI": {
          final JSONArray value = entry.getJSONArray("V");
          final ArrayList<Integer> list = new ArrayList<>();
          for (int j = 0; j < value.length(); j++)
            list.add(value.getInt(j));
          bundle.putIntegerArrayList(entryName, list);
          break;
        }
        case "AS": {
          final JSONArray value = entry.getJSONArray("V");
          final ArrayList<String> list = new ArrayList<>();
          for (int j = 0; j < value.length(); j++)
            list.add(value.getString(j));
          bundle.putStringArrayList(entryName, list);
          break;
        }
        default:
          throw new IllegalStateException("Unexpected value: " + entryType);
      }
    }

    return bundle;
  }

  /**
   * The V values in extra are ignored. The result always has one entry per descriptor, in the same
   * order, and a name absent from the bundle yields JSON null.
   */
  protected JSONArray bundleToJson(final Bundle bundle, final JSONArray extra) throws JSONException {
    final JSONArray result = new JSONArray();
    for (int i = 0; i < extra.length(); i++) {
      final JSONObject entry = extra.getJSONObject(i);
      final JSONObject newEntry = new JSONObject();
      final String entryType = entry.getString("T");
      final String entryName = entry.getString("N");
      Object value = JSONObject.NULL;
      // containsKey is also true for a key stored with a null value, which for S yields a null
      // value here.
      if (bundle.containsKey(entryName)) {
        switch (entryType) {
          case "B":
            // If the stored value has another type, the typed getters return their defaults
            // (false, 0.0, 0) instead of throwing.
            value = bundle.getBoolean(entryName);
            break;
          case "D":
            value = bundle.getDouble(entryName);
            break;
          case "I":
            value = bundle.getInt(entryName);
            break;
          case "S":
            value = bundle.getString(entryName);
            break;
          case "AB": {
            // Primitive arrays are boxed element by element before being wrapped, e.g.
            // {true,false} becomes [true,false]. A key holding another type gives a null array, so
            // the value stays JSON null.
            final boolean[] arr = bundle.getBooleanArray(entryName);
            if (arr != null) {
              final Boolean[] vals = new Boolean[arr.length];
              for (int j = 0; j < vals.length; j++)
                vals[j] = arr[j];
              value = new JSONArray(Arrays.asList(vals));
            }
            break;
          }
          case "AD": {
            final double[] arr = bundle.getDoubleArray(entryName);
            if (arr != null) {
              final Double[] vals = new Double[arr.length];
              for (int j = 0; j < vals.length; j++)
                vals[j] = arr[j];
              value = new JSONArray(Arrays.asList(vals));
            }
            break;
          }
          case "AI": {
            final int[] arr = bundle.getIntArray(entryName);
            if (arr != null) {
              final Integer[] vals = new Integer[arr.length];
              for (int j = 0; j < vals.length; j++)
                vals[j] = arr[j];
              value = new JSONArray(Arrays.asList(vals));
            }
            break;
          }
          case "AS": {
            final ArrayList<String> arr = bundle.getStringArrayList(entryName);
            if (arr != null)
              value = new JSONArray(arr);
            break;
          }
          default:
            // An unknown T throws only when its name is present in the bundle, because absent
            // names never reach this switch.
            throw new IllegalStateException("Unexpected value: " + entryType);
        }
      }

      Log.i(TAG, "Intent <= " + entryName + "'=" + value);
      addExtraEntry(newEntry, value, entry);
      result.put(newEntry);
    }
    return result;
  }

}
