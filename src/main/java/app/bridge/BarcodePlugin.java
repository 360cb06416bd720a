/*
 * Lets the page start a barcode scan and receive the code's format and contents. scanBarCode only
 * launches the scanner. onActivityResult parses the returned intent and replies with C=1, T and V,
 * or with status 0 when nothing usable came back, and then finishes.
 */
package app.bridge;

import android.content.Intent;
import android.util.Log;

import com.syvotia.mobile.PxoActivity;

import org.json.JSONObject;

import barcode.BarcodeScanner;
import barcode.ScanResult;
import core.ActivityResultListener;
import plugin.ActionPlugin;

public class BarcodePlugin extends ActionPlugin implements ActivityResultListener {
  private static final String TAG = BarcodePlugin.class.getSimpleName();
  /**
   * onActivityResult handles only this code, so a scan must come back under it for any reply to be
   * sent.
   */
  private static final int REQUEST_CODE_READER = 195543262;

  public BarcodePlugin(final PxoActivity activity) {
    super(activity);
    registerAction("/Scan", "scanBarCode");
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    Log.i(TAG, "onActivityResult " + resultCode);
    switch (requestCode) {
      case REQUEST_CODE_READER:
        final ScanResult result = BarcodeScanner.parseActivityResult(requestCode, resultCode, data);
        // "R" is only checked for presence. Without it, even a successful scan is reported as
        // status 0.
        final String sendDataKey = getParams().getString("R", null);
        if (result != null && result.getContents() != null && sendDataKey != null) {
          final String codeType = result.getFormatName();
          // Line breaks are removed anywhere in the content, e.g. "AB12\r\n" becomes "AB12".
          final String codeBar = result.getContents().replace("\r", "").replace("\n", "");
          final JSONObject res = new JSONObject();
          putValue(res, "C", 1);
          putValue(res, "T", codeType);
          putValue(res, "V", codeBar);
          sendResult(res);
        }
        else
          sendStatus(0);
        finish();
        break;
    }
  }

  public void scanBarCode() {
    Log.i(TAG, "scanBarCode");
    BarcodeScanner.initiateScan(getActivity());
  }
}
