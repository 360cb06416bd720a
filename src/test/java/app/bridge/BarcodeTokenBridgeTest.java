/*
 * Robolectric tests of the scan and push-token bridges, driven as the page would drive them,
 * through pxo: URLs with callback cb. The scan helper checks the intent started for a result and
 * feeds the scanner's answer back. The token test compares the reply with the shared preferences.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvotia.mobile.BridgeTestSupport;
import com.syvotia.mobile.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTokenBridgeTest {

  /** The page asks for a scan; the scanner app answers with resultCode and data. */
  private static String scan(MainActivity main, String params, int resultCode, Intent data) {
    // The scan request gets no immediate reply; the answer follows the activity result fed below.
    assertNull(BridgeTestSupport.call(main, "pxo://Barcode/Scan?callback=cb" + params));
    IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
    assertEquals(195543262, started.requestCode);
    shadowOf(main).receiveResult(started.intent, resultCode, data);
    return BridgeTestSupport.lastReply(main);
  }

  @Test
  public void scanGivesFormatAndCodeWithoutLineBreaks() {
    MainActivity main = BridgeTestSupport.start();
    Intent data = new Intent().putExtra("SCAN_RESULT", "40\r\n0763\n").putExtra("SCAN_RESULT_FORMAT", "EAN_13");
    // Both CR and LF are removed from the scanned value, so "40\r\n0763\n" becomes 400763, sent
    // with the format as T.
    assertEquals("{\"C\":1,\"T\":\"EAN_13\",\"V\":\"400763\"}", scan(main, "&R=1", Activity.RESULT_OK, data));
    // without R nothing is sent back but the status; a cancelled scan is 0
    assertEquals("{\"C\":0}", scan(main, "", Activity.RESULT_OK, data));
    assertEquals("{\"C\":0}", scan(main, "&R=1", Activity.RESULT_CANCELED, null));
  }

  @Test
  public void tokenIsStoredOneElseFirebaseIdSaved() {
    MainActivity main = BridgeTestSupport.start();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
    String reply = BridgeTestSupport.call(main, "pxo://Push/GetToken?callback=cb");
    // The token produced by the first call is read back from the preferences; it must match the
    // reply, and an update time must have been saved.
    String token = prefs.getString("gcmToken", null);
    assertEquals("{\"C\":1,\"T\":\"" + token + "\"}", reply);
    assertNotEquals(0L, prefs.getLong("lastGcmUpdate", 0L));
    // a stored token comes first
    prefs.edit().putString("gcmToken", "stored-1").commit();
    // A token already stored is returned as T unchanged.
    assertEquals("{\"C\":1,\"T\":\"stored-1\"}", BridgeTestSupport.call(main, "pxo://Push/GetToken?callback=cb"));
  }
}
