/*
 * Lets the page open the signature screen and get the drawn points back. sign and show both go
 * through openSignature, which passes the read-only flag and any given points. When that screen
 * returns under its request code, onActivityResult answers the pending page call and finishes it.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.syvotia.mobile.PxoActivity;
import com.syvotia.mobile.ui.SignatureActivity;

import org.json.JSONObject;

import core.ActivityResultListener;
import plugin.ActionPlugin;

/**
 * Signature capture: /Sign opens the signature screen editable, /Show opens it read-only. "P" holds
 * the points in SignatureView's text form; a saved signature replies {"C":1,"P":points}, cancel 0.
 */
public class SignatureBridge extends ActionPlugin implements ActivityResultListener {
  private static final String TAG = SignatureBridge.class.getSimpleName();
  /**
   * Lets onActivityResult pick this screen's result out of the results the activity passes on.
   */
  private static final int SIGNATURE_REQUEST_CODE = 7464833;

  public SignatureBridge(final PxoActivity activity, final WebView webView) {
    super(activity);
    registerAction("/Sign", "sign");
    registerAction("/Show", "show");
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Results of other screens are left alone, and this call is not finished by them.
    if (requestCode != SIGNATURE_REQUEST_CODE)
      return;
    Log.i(TAG, "onActivityResult " + resultCode);
    if (resultCode == Activity.RESULT_OK) {
      final JSONObject res = new JSONObject();
      putValue(res, "C", 1);
      // The points come back in the same text form the page sent in P.
      putValue(res, "P", data.getStringExtra("points"));
      sendResult(res);
    }
    else
      sendStatus(0);

    finish();
  }

  public void sign() {
    Log.i(TAG, "sign");
    openSignature(false);
  }

  public void show() {
    Log.i(TAG, "show");
    openSignature(true);
  }

  private void openSignature(final boolean readonly) {
    final Intent intent = new Intent(getActivity(), SignatureActivity.class);
    intent.putExtra("readonly", readonly);
    final String points = getParams().getString("P", null);
    // Without P the screen starts with no points.
    if (points != null)
      intent.putExtra("points", points);
    getActivity().startActivityForResult(intent, SIGNATURE_REQUEST_CODE);
  }
}
