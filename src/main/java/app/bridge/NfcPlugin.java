/*
 * Lets the page read or write an NFC tag through NfcActivity. Both actions first check that
 * NfcManager reports NFC as supported and enabled; if not, they reply -2 and finish at once.
 * Otherwise they start NfcActivity with a writeMode flag and reply from onActivityResult. A read
 * returns the tag's type T and name V, a write returns C=1, and a non-OK result is sent as the raw
 * result code.
 */
package app.bridge;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.util.Log;

import com.syvotia.mobile.PxoActivity;
import com.syvotia.mobile.ui.NfcActivity;

import org.json.JSONObject;

import app.download.NfcManager;
import core.ActivityResultListener;
import plugin.ActionPlugin;

public class NfcPlugin extends ActionPlugin implements ActivityResultListener {
  private static final String TAG = NfcPlugin.class.getSimpleName();
  /**
   * Separate codes let onActivityResult tell a read result from a write result.
   */
  private static final int NFC_REQUEST_CODE = 6970220;
  private static final int NFC_REQUEST_CODE_WRITE = 7035772;

  public NfcPlugin(final PxoActivity activity) {
    super(activity);
    registerAction("/Read", "readTag");
    registerAction("/Write", "writeTag");
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    Log.i(TAG, "onActivityResult " + resultCode);
    switch (requestCode) {
      case NFC_REQUEST_CODE:
        if (resultCode == Activity.RESULT_OK) {
          final JSONObject res = new JSONObject();
          putValue(res, "C", 1);
          // On RESULT_OK the returned intent is expected to be non-null and to carry "equipName"
          // and "equipType".
          final String equipName = data.getStringExtra("equipName");
          putValue(res, "T", data.getStringExtra("equipType"));
          putValue(res, "V", equipName);
          sendResult(res);
        }
        else
          sendStatus(resultCode);
        
        finish();
        break;
      case NFC_REQUEST_CODE_WRITE:
        if (resultCode == Activity.RESULT_OK) {
          final JSONObject res = new JSONObject();
          putValue(res, "C", 1);
          sendResult(res);
        }
        else
          sendStatus(resultCode);

        finish();
        break;
    }
    finish();
  }

  public void readTag() {
    Log.i(TAG, "readTag");
    final NfcManager nfcManager = NfcManager.getInstance(getActivity());
    if (nfcManager.isSupported() && nfcManager.isEnabled()) {
      final Intent intent = new Intent(getActivity(), NfcActivity.class);
      intent.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
      // Both actions use the same intent action, so only writeMode tells NfcActivity whether to
      // read or write.
      intent.putExtra("writeMode", false);
      Log.i(TAG, "startActivity");
      getActivity().startActivityForResult(intent, NFC_REQUEST_CODE);
    }
    else {
      sendStatus(-2);
      finish();
    }
  }

  public void writeTag() {
    Log.i(TAG, "writeTag");
    final NfcManager nfcManager = NfcManager.getInstance(getActivity());
    if (nfcManager.isSupported() && nfcManager.isEnabled()) {
      final Intent intent = new Intent(getActivity(), NfcActivity.class);
      intent.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
      intent.putExtra("writeMode", true);
      // "E" is passed as "equipId", or as null when the parameter is absent.
      intent.putExtra("equipId", getParams().getString("E", null));
      Log.i(TAG, "startActivity");
      getActivity().startActivityForResult(intent, NFC_REQUEST_CODE_WRITE);
    }
    else {
      sendStatus(-2);
      finish();
    }
  }
}
