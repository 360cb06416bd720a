/*
 * Handles the /Process payment action by building a PaymentRequest from the call parameters,
 * choosing a cached PaymentHandler and calling its pay method. For a SumUpPaymentHandler the
 * payment runs only after the Bluetooth scan and connect permissions are dealt with, which can
 * involve a rationale dialog. pay only starts the payment; the outcome arrives later through
 * onActivityResult, where the checkout request code sends the handler's result and finishes, and
 * the login request code resumes with makePayment. A false return from pay is reported at once as
 * status -4.
 */
package app.bridge;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.syvotia.mobile.PxoActivity;
import com.syvotia.mobile.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import core.ActivityResultListener;
import plugin.ActionPlugin;

public class PaymentPlugin extends ActionPlugin implements ActivityResultListener {

	private final String tag = PaymentPlugin.class.getSimpleName();

	/**
	 * Static, so every PaymentPlugin instance shares the same handlers; Hashtable's methods are
	 * synchronized.
	 */
	private static final Map<String, PaymentHandler> paymentHandlers = new Hashtable<>();
	private static final String[] BLUETOOTH_PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
		Manifest.permission.BLUETOOTH_CONNECT};

	public PaymentPlugin(PxoActivity activity) {
		super(activity);

		registerAction("/Process", "requestPayment");
	}

	private void requestBluetoothPermission(Runnable runnable) {
		// Below Android S these runtime Bluetooth permissions don't exist, so the payment runs at
		// once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			runnable.run();
			return;
		}
		final PxoActivity activity = getActivity();
		// If the system asks for a rationale for either permission, a non-cancelable dialog is
		// shown first: OK requests the permissions and runs the payment once they are handled,
		// while Cancel only dismisses the dialog and does not run it.
		if (Arrays.stream(BLUETOOTH_PERMISSIONS).anyMatch(activity::shouldShowRequestPermissionRationale)) {
			Log.i(tag, "Bluetooth permission rationale requested");
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.title_bluetooth_runtime_disclaimer))
				.setMessage(activity.getString(R.string.content_bluetooth_runtime_disclaimer))
				.setCancelable(false)
				.setPositiveButton(activity.getString(R.string.button_ok), ((dialog, which) -> requestPermissionsAndRun(activity, runnable, dialog, which)))
				.setNegativeButton(activity.getString(R.string.button_cancel), PaymentPlugin::dismissDialog);
			builder.create()
				.show();
		} else {
			 // Each request takes a fresh code from the shared counter so its callbacks can be
			 // matched to this request.
			 activity.requestPermissionsWithCallbacks(PxoActivity.requestCodeCounter.incrementAndGet(),
				 BLUETOOTH_PERMISSIONS,
				 runnable,
				 getPermissionCallback());
		}
	}

	/**
	 * Copies each top-level key of a JSON object into a string map; text that isn't a JSON object
	 * throws JSONException.
	 */
	public static Map<String, String> parseJsonToMap(String jsonString) throws JSONException {
		HashMap<String, String> map = new HashMap<>();
		JSONObject jsonObject = new JSONObject(jsonString);
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = jsonObject.getString(key);
			map.put(key, value);
		}
		return map;
	}

	/* One cached handler per provider name (synchronized for concurrent first use) */
	private synchronized PaymentHandler getHandler(String providerName) {
		// Lowercasing makes the lookup case-insensitive, so "SumUp" and "sumup" share one entry.
		// Whatever the name, a missing entry is filled with the SumUpPaymentHandler instance.
		String name = providerName.toLowerCase();
		PaymentHandler paymentHandler = paymentHandlers.get(name);

		if (paymentHandler == null) {
			paymentHandler = SumUpPaymentHandler.getInstance(getActivity());
			paymentHandlers.put(name, paymentHandler);
		}

		return paymentHandler;
	}

	private void requestPermissionsAndRun(PxoActivity activity,
																				Runnable runnable,
																				DialogInterface dialog,
																				int which) {
		activity.requestPermissionsWithCallbacks(PxoActivity.requestCodeCounter.incrementAndGet(),
			BLUETOOTH_PERMISSIONS,
			runnable,
			getPermissionCallback());
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Used as the body of the permission Runnable so the payment starts only once Bluetooth
	 * permissions are handled.
	 */
	private void runPayment(Map<String, String> payData,
													PaymentHandler.PaymentRequest payRequest,
													PaymentHandler handler) {
		processPayment(payData, payRequest, handler);
	}

	private void processPayment(Map<String, String> payData,
															PaymentHandler.PaymentRequest payRequest,
															PaymentHandler handler) {
		boolean paymentOK = handler.pay(payRequest, payData);
		// On success nothing is sent here; the plugin stays open until onActivityResult delivers
		// the checkout result.
		if (!paymentOK) {
			sendStatus(-4);
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(tag, "onActivityResult " + resultCode);

		switch (requestCode) {
			case SumUpPaymentHandler.CHECKOUT_REQUEST_CODE:
				sendResult(SumUpPaymentHandler.getInstance(getActivity()).handleResult(resultCode, data));
				finish();
				break;

			case SumUpPaymentHandler.LOGIN_REQUEST_CODE:
				// After the login screen returns, the payment is resumed; finish is not called
				// because the checkout result is still to come.
				SumUpPaymentHandler.getInstance(getActivity()).makePayment();
				break;

			default:
				break;
		}
	}

	public void requestPayment() {
		Log.i(tag, "requestPayment");

		// Defaults apply when a parameter is absent: currency EUR, amount 0.0, and a random UUID
		// as the order id.
		String providerName = getParams().getString("P", "");
		String currency = getParams().getString("D", "EUR");
		Double amount = getParams().getDouble("A", 0.0);
		String orderId = getParams().getString("I", UUID.randomUUID().toString());
		String payData = getParams().getString("O", "");

		Map<String, String> map = null;
		// Text in O that isn't a JSON object makes parseJsonToMap throw, which ends the call with
		// status -4 before any handler is chosen.
		if (payData != null) {
			try {
				map = parseJsonToMap(payData);
			} catch (JSONException e) {
				sendStatus(-4);
				finish();
				e.printStackTrace();
				return;
			}
		}

		PaymentHandler.PaymentRequest paymentRequest = new PaymentHandler.PaymentRequest();
		paymentRequest.setPrice(amount);
		paymentRequest.setCurrency(currency);
		paymentRequest.setPaymentId(orderId);

		final PaymentHandler paymentHandler = getHandler(providerName);
		if (paymentHandler instanceof SumUpPaymentHandler) {
			// The lambda needs an effectively final copy of map because map is reassigned above.
			Map<String, String> finalMap = map;
			requestBluetoothPermission(() -> runPayment(finalMap, paymentRequest, paymentHandler));
		} else {
			processPayment(map, paymentRequest, paymentHandler);
		}
	}

}
