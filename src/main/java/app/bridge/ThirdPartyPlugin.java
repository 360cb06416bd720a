/*
 * Launches another app's activity by action name taken from page params, with extras built from
 * the "IN" JSON array through jsonToBundle. If "OUT" is a non-empty array or "ITEM" is given, it
 * starts for a result. onActivityResult then turns the returned extras into "R" through
 * bundleToJson using the "OUT" descriptors, and into an item list "I" through buildItems using
 * "ITEM". Otherwise the launch is fire-and-forget with status 1. A permission named in "P" defers
 * the launch until runWithPermissions runs it.
 */
package app.bridge;

import app.download.JsonBuilder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syvotia.mobile.PxoActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.ActivityResultListener;
import plugin.PageContext;

public class ThirdPartyPlugin extends BundlePlugin implements ActivityResultListener {

	protected final static String TAG = ThirdPartyPlugin.class.getSimpleName();
	/**
	 * Only results carrying this code produce a response in onActivityResult, though finish runs
	 * for any code.
	 */
	private static final int IN_OUT_REQUEST_CODE = 7232364;
	
	public ThirdPartyPlugin(PxoActivity a) {
		super(a);
		registerAction("/Process", "callThirdParty");
	}
	
	/**
	 * Items always use "R" for the name and "Q" for the quantity, whatever keys the source used.
	 */
	private JSONObject buildItem(String objectName, Double objectQty) {
		return new JsonBuilder()
				.put("R", objectName)
				.put("Q", objectQty)
				.getJson();
	}
	
	/**
	 * Expects the extra under jsonItem to be a JSON array string. For example, with keys "name"
	 * and "qty", the extra [{"name":"A","qty":2}] yields [{"R":"A","Q":2.0}]. A missing extra
	 * gives an empty array, and a missing field throws JSONException.
	 */
	private JSONArray buildArrayItems(Bundle resultBundle, String jsonItem, String keyName, String keyQty) throws JSONException {

		String objectName = resultBundle.getString(jsonItem);
		JSONArray jArray = new JSONArray();
        if (objectName != null) {
        	
        	JSONArray jItemsArrayServ = new JSONArray(objectName);
			for(int i = 0; i < jItemsArrayServ.length(); i++) {
				jArray.put(buildItem(jItemsArrayServ.getJSONObject(i).getString(keyName), jItemsArrayServ.getJSONObject(i).getDouble(keyQty)));
				
			}
        }
        return jArray;
	}
	
	/**
	 * Pairs a string-array extra with a double-array extra by index; if either extra is absent,
	 * the result is empty.
	 */
	private JSONArray buildOptionItems(Bundle resultBundle, String jsonItem, String jsonQty) {
		
		String[] itemsName = resultBundle.getStringArray(jsonItem);
		double[] itemsQty = resultBundle.getDoubleArray(jsonQty);
		JSONArray jArray = new JSONArray();
		
		if (itemsName != null && itemsQty != null) {
			for (int i = 0; i < itemsName.length; i++) {
				jArray.put(buildItem(itemsName[i], itemsQty[i]));
			}
		}
		return jArray;
	}

	/**
	 * Called from the permission Runnable so the launch happens only once runWithPermissions runs
	 * it.
	 */
	private void internalCallThirdParty(Intent intent, String jsonInput, String jsonItem) {
		launchIntent(intent, jsonInput, jsonItem);
	}

	private void launchIntent(Intent intent, String jsonInput, String jsonItem) {
		try {
			// For example, OUT="[]" with no ITEM starts without a result, sends 1 and finishes at
			// once. Malformed OUT JSON lands in the generic catch as -2.
			if ((jsonInput != null && new JSONArray(jsonInput).length() > 0) || jsonItem != null) {
				getActivity().startActivityForResult(intent, IN_OUT_REQUEST_CODE);
			} else {
				getActivity().startActivity(intent);
				sendStatus(1);
				finish();
			}
		} catch (final ActivityNotFoundException a) {
			Log.e(TAG, "No activity found for action='" + intent.getAction() + "', category='" + intent.getCategories() + "', type='" + intent.getType() + "'", a);
			sendStatus(-1);
			finish();
		} catch (final Exception e){
			Log.e(TAG, "An unknown error occurred", e);
			sendStatus(-2);
			finish();
		}
	}
	
	/**
	 * Only the first descriptor in ITEM is read. "N" names the extra, "R" and "Q" name the fields
	 * (or, for type "O", the array extras), and "T" picks the format, defaulting to "JA". An
	 * unknown T throws IllegalArgumentException, which the JSONException catch in onActivityResult
	 * does not handle.
	 */
	protected JSONArray buildItems(String jsonItem, Bundle resultBundle) throws JSONException {
		
		JSONArray items = new JSONArray();
		if (jsonItem == null) {
			return items;
		}
		
		JSONArray jsonArrayItem = new JSONArray(jsonItem);
		String itemsKey = jsonArrayItem.getJSONObject(0).optString("N");
		String nameKey = jsonArrayItem.getJSONObject(0).getString("R");
		String qtyKey = jsonArrayItem.getJSONObject(0).getString("Q");
		String itemsType = jsonArrayItem.getJSONObject(0).optString("T", "JA");
		
		switch (itemsType) {
		
			case "JA":
				items = buildArrayItems(resultBundle, itemsKey, nameKey, qtyKey);
				break;
		
			case "O":
				items = buildOptionItems(resultBundle, nameKey, qtyKey);
				break;
				
			default:
				throw new IllegalArgumentException("Unknown item type.");
		}
		return items;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Returns without calling finish when there are no page params.
		if (getParams() == null) {
			return;
		}

		Log.i(TAG, "onActivityResult: " + resultCode);

		JSONArray result = new JSONArray();
		JSONArray items = new JSONArray();
		// Stays -1 for result codes other than cancel or OK, and when JSON conversion fails.
		int state = -1;
		String jsonInput = getParams().getString("OUT", null);
		String jsonItem = getParams().getString("ITEM", null);
		Bundle resultBundle = data != null ? data.getExtras() : null;
		
		if (requestCode == IN_OUT_REQUEST_CODE) {

			if (resultCode == Activity.RESULT_CANCELED) {

				state = 0;

			} else if (resultCode == Activity.RESULT_OK) {

				// An OK result with nothing to map, or with no extras, still counts as success,
				// with empty R and I.
				if ((jsonInput != null || jsonItem != null) && resultBundle != null) {

					try {
						JSONArray jsonArray = jsonInput != null ? new JSONArray(jsonInput) : new JSONArray();
						result = bundleToJson(resultBundle, jsonArray);
						items = buildItems(jsonItem, resultBundle);
						state = 1;
					} catch (JSONException e) {
						Log.e(TAG, e.toString());
					}

				} else {

					state = 1;
				}
			}

			JSONObject json = new JsonBuilder()
					.put("C", state)
					.put("R", result)
					.put("I", items)
					.getJson();
			sendResult(json);
		}
		finish();
	}
	
	public void callThirdParty() {
		Log.i(TAG, "callThirdParty");

		PageContext context = getParams();
		String name = context.getString("N", null);
		// Category defaults to CATEGORY_DEFAULT; an empty type string is ignored.
		String category = context.getString("C", Intent.CATEGORY_DEFAULT);
		String type = context.getString("T", null);
		String jsonInput = context.getString("IN", null);
		String permission = context.getString("P", null);
		String jsonInputOut = context.getString("OUT", null);
		String jsonItem = context.getString("ITEM", null);
		
		try {
			if (name != null) {
				Intent intent = new Intent(name);
				intent.addCategory(category);
				if (type != null && !"".equals(type)) {
					intent.setType(type);
				}
	
				// A missing IN becomes an empty array, which gives an empty set of extras.
				intent.putExtras(jsonToBundle(jsonInput != null ? new JSONArray(jsonInput) : new JSONArray()));

				Bundle extras = intent.getExtras();
				if (extras != null) {
					Log.i(TAG, "Intent => " + extras);
				}
	
				if (permission != null) {
					// The launch is deferred into runWithPermissions with the single permission
					// named by P.
					Runnable r = () -> internalCallThirdParty(intent, jsonInputOut, jsonItem);
					runWithPermissions(new String[] { permission }, r, getPermissionCallback());
					
				} else {
					launchIntent(intent, jsonInputOut, jsonItem);
				}
			}
		} catch (Exception ex) {
			// Errors such as malformed IN JSON report -2 and finish.
			Log.e(TAG, ex.toString());
			sendStatus(-2);
			finish();
		}
	}
}
