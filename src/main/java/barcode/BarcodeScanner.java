/*
 * Starts a scan in an external barcode scanner app and reads its answer. initiateScan sends the
 * SCAN intent under a fixed request code. The activity must pass its onActivityResult arguments to
 * parseActivityResult, which returns null for any other result.
 */
package barcode;

import android.app.Activity;
import android.content.Intent;

/**
 * Asks the barcode scanner app for a scan through its SCAN intent and reads the answer it returns.
 */
public final class BarcodeScanner {
  /**
   * Lets parseActivityResult recognise the scanner's result among the activity's other results.
   */
  private static final int REQUEST_CODE = 195543262;
  private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
  private static final String EXTRA_RESULT = "SCAN_RESULT";
  private static final String EXTRA_RESULT_FORMAT = "SCAN_RESULT_FORMAT";

  private BarcodeScanner() {
  }

  public static void initiateScan(final Activity activity) {
    // Throws ActivityNotFoundException when no installed app handles the action.
    activity.startActivityForResult(new Intent(ACTION_SCAN), REQUEST_CODE);
  }

  /**
   * Null unless the result is the scan's and the scanner answered OK.
   */
  public static ScanResult parseActivityResult(final int requestCode, final int resultCode, final Intent data) {
    if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
      return null;
    }
    // Either extra may be null if the scanner leaves it out.
    return new ScanResult(data.getStringExtra(EXTRA_RESULT), data.getStringExtra(EXTRA_RESULT_FORMAT));
  }
}
