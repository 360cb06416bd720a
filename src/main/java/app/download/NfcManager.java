package app.download;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.util.Log;

/**
 * Manager to handle normal mode or foreground dispatch
 */
public abstract class NfcManager {

	private static final String TAG = NfcManager.class.getSimpleName();

	private static NfcManager instance;

	/**
	 * Return singleton instance
	 */
	public static synchronized NfcManager getInstance(Context activity) {
		// Only the context from the first call is used to get the adapter; later calls return the
		// same instance.
		if (instance == null) {
			// NFC availability cannot be retrieve so Class.forName is needed
			try {
				Class.forName("android.nfc.NfcAdapter");
				// Class exists
				instance = new NfcForegroundImpl(activity);
			} catch (Exception e) {
				// Any failure while probing or constructing falls back to the no-op
				// implementation.
				instance = new NoNfcImpl();
			}
			Log.i(TAG, "Using " + instance.getClass().getName());
		}
		return instance;
	}

	/**
	 * Check NFC support on device
	 */
	public abstract boolean isSupported();

	/**
	 * Check is NFC is enabled on the device
	 */
	public abstract boolean isEnabled();

	/**
	 * Stop foreground dispatching for current activity
	 */
	public abstract void disableForeground(Activity activity);

	/**
	 * Start foreground dispatching for current activity
	 */
	public abstract void enableForeground(Activity activity,
										  PendingIntent pendingIntent, IntentFilter[] filters,
										  String[][] techLists);

	/**
	 * Implementation for device supporting NFC foreground dispatching (Android >= 2.3)
	 */
	@TargetApi(10)
	public static class NfcForegroundImpl extends NfcManager {

		/**
		 * Null when the device has no NFC hardware, which makes isSupported false.
		 */
		private NfcAdapter adapter;

		public NfcForegroundImpl(Context activity) {
			this.adapter = NfcAdapter.getDefaultAdapter(activity);
		}

		@Override
		public void disableForeground(Activity activity) {
			// Does nothing when NFC is off or absent, so callers need no check of their own.
			if (isEnabled()) {
				adapter.disableForegroundDispatch(activity);
			}
		}

		@Override
		public void enableForeground(Activity activity, PendingIntent pendingIntent,
									 IntentFilter[] filters, String[][] techLists) {
			if (isEnabled()) {
				adapter.enableForegroundDispatch(activity, pendingIntent,
						filters, techLists);
			}
		}

		@Override
		public boolean isEnabled() {
			// isSupported is checked first, so a null adapter is never dereferenced.
			return isSupported() && adapter.isEnabled();
		}

		@Override
		public boolean isSupported() {
			return adapter != null;
		}

	}

	/**
	 * Implementation with no NFC features
	 */
	public static class NoNfcImpl extends NfcManager {

		@Override
		public void disableForeground(Activity activity) {
			// No op
		}

		@Override
		public void enableForeground(Activity activity,
									 PendingIntent pendingIntent, IntentFilter[] filters,
									 String[][] techLists) {
			// No op
		}

		@Override
		public boolean isEnabled() {
			return false;
		}

		@Override
		public boolean isSupported() {
			return false;
		}

	}

}
