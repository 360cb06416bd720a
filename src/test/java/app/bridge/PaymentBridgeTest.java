/*
 * Tests the payment bridge against the payment service's login and checkout screens. A Process
 * call first asks for permissions, then opens login unless already logged in, then checkout. Its
 * reply carries the C code and, when paid, a transaction id. press plays one of those screens: it
 * checks the screen's class and request code, clicks a button and returns the result to
 * MainActivity. freshProcess resets the static handler cache, the handler instance and the service
 * login, which would otherwise carry over between tests.
 */
package app.bridge;

import static com.syvotia.mobile.BridgeTestSupport.answerPermissions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.syvotia.mobile.BridgeTestSupport;
import com.syvotia.mobile.MainActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import sumup.SumUpCheckoutActivity;
import sumup.SumUpLoginActivity;
import sumup.SumUpService;

@RunWith(RobolectricTestRunner.class)
public class PaymentBridgeTest {
  /**
   * Amount 12.5, currency CHF, id WO-1, and O as URL-encoded JSON {"title":"x"}, which reaches the
   * checkout as a bundle.
   */
  private static final String PAY = "pxo://Payment/Process?callback=cb&P=SumUp&A=12.5&D=CHF&I=WO-1&O=%7B%22title%22%3A%22x%22%7D";
  private MainActivity main;

  @Before
  public void freshProcess() {
    // static state of one app process: the cached handlers and the service's login
    ((Map<?, ?>) ReflectionHelpers.getStaticField(PaymentPlugin.class, "paymentHandlers")).clear();
    ReflectionHelpers.setStaticField(SumUpPaymentHandler.class, "instance", null);
    // Logging out and clearing approval mean each test starts at the login screen and with a
    // checkout that does not pay.
    SumUpService.logout();
    SumUpService.setApproving(false);
    main = BridgeTestSupport.start();
    answerPermissions(main, PackageManager.PERMISSION_GRANTED); // notifications, asked at start
  }

  /** The service screen the app opened: its button pressed, its answer handed back. */
  private Intent press(Class<? extends Activity> screen, int requestCode, int button) {
    IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(screen.getName(), started.intent.getComponent().getClassName());
    assertEquals(requestCode, started.requestCode);
    Activity activity = Robolectric.buildActivity(screen, started.intent).setup().get();
    // In these screens button1 confirms and button2 cancels.
    activity.findViewById(button).performClick();
    shadowOf(main).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    return started.intent;
  }

  @Test
  public void logsInThenChecksOutApproved() {
    // Process defers while it requests permissions, the first of which is BLUETOOTH_SCAN.
    assertNull(BridgeTestSupport.call(main, PAY));
    assertEquals(Manifest.permission.BLUETOOTH_SCAN, answerPermissions(main, PackageManager.PERMISSION_GRANTED)[0]);
    press(SumUpLoginActivity.class, 8149359, android.R.id.button1);
    // Logging in sends no reply yet; the flow goes on to the checkout.
    assertNull(BridgeTestSupport.lastReply(main));
    SumUpService.setApproving(true);
    Intent checkout = press(SumUpCheckoutActivity.class, 8149358, android.R.id.button1);
    assertEquals(12.5, checkout.getDoubleExtra(SumUpService.EXTRA_AMOUNT, 0), 0);
    assertEquals("CHF", checkout.getStringExtra(SumUpService.EXTRA_CURRENCY));
    assertEquals("WO-1", checkout.getStringExtra(SumUpService.EXTRA_FOREIGN_TRANSACTION_ID));
    assertEquals("x", checkout.getBundleExtra(SumUpService.EXTRA_ADDITIONAL_INFO).getString("title"));
    // A paid checkout answers C 1 with a T that starts with TX followed by word characters.
    assertTrue(BridgeTestSupport.lastReply(main).matches("\\{\"C\":1,\"T\":\"TX\\w+\"}"));
  }

  @Test
  public void serviceAnswersUnpaid() {
    BridgeTestSupport.call(main, PAY);
    answerPermissions(main, PackageManager.PERMISSION_GRANTED);
    press(SumUpLoginActivity.class, 8149359, android.R.id.button1);
    // Without approval, even a confirmed checkout answers C -1.
    press(SumUpCheckoutActivity.class, 8149358, android.R.id.button1);
    assertEquals("{\"C\":-1}", BridgeTestSupport.lastReply(main));
    // logged in now: the next payment goes straight to the checkout, whose cancel is unpaid too
    BridgeTestSupport.call(main, PAY);
    answerPermissions(main, PackageManager.PERMISSION_GRANTED);
    press(SumUpCheckoutActivity.class, 8149358, android.R.id.button2);
    assertEquals("{\"C\":-1}", BridgeTestSupport.lastReply(main));
  }

  @Test
  public void badRequestsAndRefusal() {
    // no amount: the payment cannot start
    BridgeTestSupport.call(main, "pxo://Payment/Process?callback=cb&O=%7B%7D");
    answerPermissions(main, PackageManager.PERMISSION_GRANTED);
    assertEquals("{\"C\":-4}", BridgeTestSupport.lastReply(main));
    // These answer directly with no permission round: a missing O, or one that is not JSON, is
    // refused like a missing amount.
    assertEquals("{\"C\":-4}", BridgeTestSupport.call(main, "pxo://Payment/Process?callback=cb&A=3"));
    assertEquals("{\"C\":-4}", BridgeTestSupport.call(main, "pxo://Payment/Process?callback=cb&A=3&O=nope"));
    BridgeTestSupport.call(main, PAY);
    // Denied permissions give C -6, and no screen is opened.
    answerPermissions(main, PackageManager.PERMISSION_DENIED);
    assertEquals("{\"C\":-6}", BridgeTestSupport.lastReply(main));
    assertNull(shadowOf(main).getNextStartedActivityForResult());
  }

  @Test
  public void rationaleShowsDisclaimerFirst() {
    shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true);
    BridgeTestSupport.call(main, PAY);
    // When a rationale is wanted, the disclaimer comes before any screen.
    assertNull(shadowOf(main).getNextStartedActivityForResult());
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling lets the permission request follow the accepted disclaimer.
    shadowOf(Looper.getMainLooper()).idle();
    answerPermissions(main, PackageManager.PERMISSION_GRANTED);
    assertEquals(SumUpLoginActivity.class.getName(),
        shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
  }
}
