/*
 * Answers /GetToken with the push messaging token: it uses the value cached in the default shared
 * preferences under "gcmToken" and, only when that is empty, asks FirebaseInstanceId for a token
 * and stores it through GcmPrefs.
 */
package app.bridge;

import android.preference.PreferenceManager;
import android.util.Log;

import app.download.GcmPrefs;

import com.google.firebase.iid.FirebaseInstanceId;
import com.syvotia.mobile.PxoActivity;

import org.json.JSONObject;

import plugin.ActionPlugin;

public class TokenPlugin extends ActionPlugin {

	private final static String TAG = TokenPlugin.class.getSimpleName();

	public TokenPlugin(PxoActivity activity) {
		super(activity);

		registerAction("/GetToken", "getToken");
	}

	private void replyWithToken(String token) {
		// A null or empty token, such as when Firebase has none yet, is reported as status -1
		// rather than as an empty result.
		if (token != null && token.length() > 0) {
			JSONObject out = new JSONObject();
			putValue(out, "C", 1);
			putValue(out, "T", token);
			sendResult(out);
		} else {
			sendStatus(-1);
		}
		finish();
	}

	public void getToken() {
		Log.i(TAG, "getToken");

		String gcmToken = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("gcmToken", "");
		if (gcmToken == null || "".equals(gcmToken)) {
			FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
			if (instanceId != null) {
				// The fetched token is saved before the reply, so later calls can use the cached
				// value.
				gcmToken = instanceId.getToken();
				GcmPrefs.saveGcmToken(getActivity(), gcmToken);
			}
		}
		replyWithToken(gcmToken);
	}

}
