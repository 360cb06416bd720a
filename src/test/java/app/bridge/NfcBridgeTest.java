package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.syvotia.mobile.BridgeTestSupport;
import com.syvotia.mobile.MainActivity;
import com.syvotia.mobile.ui.NfcActivity;
import com.syvotia.mobile.R;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import app.download.NfcManager;

@RunWith(RobolectricTestRunner.class)
public class NfcBridgeTest {
  /**
   * The external type a written record must carry: domain and type joined by a colon, the same
   * bytes createExternal produces in payload.
   */
  private static final byte[] TYPE = "fieldapp.example:equipment".getBytes(StandardCharsets.UTF_8);
  private MainActivity main;
  /**
   * Set by the tag proxy when ndefWrite is called; stays null until a write reaches the tag.
   */
  private NdefMessage written;

  @Before
  public void setUp() {
    ReflectionHelpers.setStaticField(NfcManager.class, "instance", null);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    main = BridgeTestSupport.start();
  }

  private void nfc(boolean enabled) {
    shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(enabled);
  }

  /** The page calls the action, the NFC screen opens and meets the tag (none: cancel); its answer goes back. */
  private String present(String action, Intent tagIntent) {
    BridgeTestSupport.call(main, "pxo://Nfc/" + action);
    IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    ActivityController<NfcActivity> screen = Robolectric.buildActivity(NfcActivity.class, started.intent).setup();
    // A tag intent arrives as a new intent, the way a discovered tag does; without one, the cancel
    // button ends the screen.
    if (tagIntent != null) {
      screen.newIntent(tagIntent);
    } else {
      screen.get().findViewById(R.id.cancel_button).performClick();
    }
    // Delivering the screen's result to MainActivity produces the reply returned.
    shadowOf(main).receiveResult(started.intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
    return BridgeTestSupport.lastReply(main);
  }

  private static Intent payload(String json) {
    NdefRecord record = NdefRecord.createExternal("fieldapp.example", "equipment", json.getBytes(StandardCharsets.UTF_8));
    return new Intent().putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)});
  }

  /** A tag with the Ndef tech whose NFC service records what is written. */
  private Intent tag(int maxSize, int cardState) {
    Bundle extras = new Bundle();
    extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
    extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, cardState);
    INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
        (proxy, method, args) -> {
          if (method.getName().equals("ndefWrite")) {
            // The second argument of ndefWrite is the message; it is kept for the test to inspect.
            written = (NdefMessage) args[1];
          }
          Class<?> type = method.getReturnType();
          // Every other call succeeds: true for boolean returns, 0 for int returns, null
          // otherwise.
          return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
        });
    // A tag with a single NDEF technology, whose extras give its max size and card state.
    Tag tag = new Tag(new byte[] {1, 2}, new int[] {TagTechnology.NDEF}, new Bundle[] {extras}, 1, 0L, service);
    tag.setConnectedTechnology(TagTechnology.NDEF); // Robolectric's Ndef.connect() leaves this to the service
    return new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag);
  }

  @Test
  public void readGivesTypeAndName() {
    nfc(true);
    // A payload with both fields answers T from type and V from name.
    assertEquals("{\"C\":1,\"T\":\"pump\",\"V\":\"P-7\"}", present("Read?callback=cb", payload("{\"name\":\"P-7\",\"type\":\"pump\"}")));
    // Without a name, the read fails with C -5.
    assertEquals("{\"C\":-5}", present("Read?callback=cb", payload("{\"type\":\"pump\"}")));
    // Cancelling the screen answers C 0.
    assertEquals("{\"C\":0}", present("Read?callback=cb", null));
  }

  @Test
  public void writePutsEquipmentIdInExternalRecord() {
    nfc(true);
    // E becomes the payload of the record written to a 64-byte read-write tag.
    assertEquals("{\"C\":1}", present("Write?callback=cb&E=EQ-42", tag(64, Ndef.NDEF_MODE_READ_WRITE)));
    NdefRecord record = written.getRecords()[0];
    assertEquals(NdefRecord.TNF_EXTERNAL_TYPE, record.getTnf());
    assertArrayEquals(TYPE, record.getType());
    assertArrayEquals("EQ-42".getBytes(StandardCharsets.UTF_8), record.getPayload());
  }

  @Test
  public void writeCodes() {
    nfc(true);
    // the message must be smaller than the tag: one of exactly its size is refused
    int size = new NdefMessage(new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, TYPE, new byte[0], new byte[0])).toByteArray().length;
    assertEquals("{\"C\":-4}", present("Write?callback=cb", tag(size, Ndef.NDEF_MODE_READ_WRITE)));
    // A read-only tag answers C 0.
    assertEquals("{\"C\":0}", present("Write?callback=cb", tag(64, Ndef.NDEF_MODE_READ_ONLY)));
  }

  @Test
  public void noNfcOrNfcOff() {
    nfc(false);
    assertEquals("{\"C\":-2}", BridgeTestSupport.call(main, "pxo://Nfc/Read?callback=cb"));
    // switched off while the NFC screen opens
    nfc(true);
    BridgeTestSupport.call(main, "pxo://Nfc/Read?callback=cb");
    // NFC is switched off after the call but before the screen is built. The screen's result code
    // alone, with no data, yields C -3.
    nfc(false);
    IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    NfcActivity screen = Robolectric.buildActivity(NfcActivity.class, started.intent).setup().get();
    shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
    assertEquals("{\"C\":-3}", BridgeTestSupport.lastReply(main));
    ShadowNfcAdapter.setNfcHardwareExists(false);
    // The manager is rebuilt so it sees the missing hardware; Write then answers C -2.
    ReflectionHelpers.setStaticField(NfcManager.class, "instance", null);
    assertEquals("{\"C\":-2}", BridgeTestSupport.call(main, "pxo://Nfc/Write?callback=cb"));
  }
}
