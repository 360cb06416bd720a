/*
 * Drives the signature feature end to end under Robolectric. A bridge URL from the page starts the
 * signature screen for a result, and the test then draws on that screen or presses its buttons. It
 * feeds the screen's result back to the main activity and reads the JSON reply the bridge sent to
 * the page. open must run before press, because press reuses the intent that open stored in
 * started. Sign is editable and returns points, Show is read-only, and SignatureView's point text
 * is checked on its own.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.syvotia.mobile.BridgeTestSupport;
import com.syvotia.mobile.MainActivity;
import com.syvotia.mobile.ui.SignatureActivity;
import com.syvotia.mobile.ui.SignatureView;
import com.syvotia.mobile.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SignatureBridgeTest {
  private MainActivity main;
  /**
   * Intent captured by the latest open; press delivers the screen's result against it, so each
   * press belongs to the open before it.
   */
  private IntentForResult started;

  @Before
  public void setUp() {
    main = BridgeTestSupport.start();
  }

  /** The page calls the action and the signature screen opens. */
  private SignatureActivity open(String action) {
    // The bridge call itself returns nothing, because the reply only arrives later through the
    // activity result.
    assertNull(BridgeTestSupport.call(main, "pxo://Signature/" + action));
    started = shadowOf(main).getNextStartedActivityForResult();
    // setup takes the screen through create, start and resume, so its views exist before
    // findViewById is used.
    return Robolectric.buildActivity(SignatureActivity.class, started.intent).setup().get();
  }

  /** The button is pressed; the screen's result goes back to the bridge. */
  private String press(SignatureActivity screen, int button) {
    screen.findViewById(button).performClick();
    // receiveResult plays the system's part of handing the screen's result to main; without it the
    // bridge would never produce a reply.
    shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    return BridgeTestSupport.lastReply(main);
  }

  private static void stroke(View view, int x1, int y1, int x2, int y2) {
    // Down and up share one timestamp, and no move events are sent in between, so the view sees a
    // single jump from (x1,y1) to (x2,y2).
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x2, y2, 0));
  }

  @Test
  public void signAddsToTheGivenPoints() throws Exception {
    SignatureActivity screen = open("Sign?callback=cb&P=" + Uri.encode("10,20;3,-2;5,7"));
    assertEquals(View.GONE, screen.findViewById(R.id.close_button).getVisibility());
    stroke(screen.findViewById(R.id.signature_view), 1, 1, 5, 5);
    JSONObject reply = new JSONObject(press(screen, R.id.save_button));
    assertEquals(1, reply.getInt("C"));
    // Each line is one stroke, and every point after the first is an offset from the point before.
    // So the stroke 1,1 to 5,5 becomes 1,1;4,4, added as a new line after the given points.
    assertEquals("10,20;3,-2;5,7\n1,1;4,4", reply.getString("P"));

    // Cancelling gives C 0 and no P field, even on a screen opened with no points.
    assertEquals("{\"C\":0}", press(open("Sign?callback=cb"), R.id.cancel_button));
  }

  @Test
  public void showIsReadOnly() {
    SignatureActivity screen = open("Show?callback=cb&P=" + Uri.encode("10,20;3,-2"));
    // In Show the save button is hidden and the close button ends the screen instead.
    assertEquals(View.GONE, screen.findViewById(R.id.save_button).getVisibility());
    SignatureView view = screen.findViewById(R.id.signature_view);
    stroke(view, 1, 1, 5, 5);
    // The stroke drawn above is ignored, so the loaded points come back unchanged.
    assertEquals("10,20;3,-2", view.toPointString());
    assertEquals("{\"C\":0}", press(screen, R.id.close_button));
  }

  @Test
  public void pointTextRoundTrip() {
    SignatureView view = new SignatureView(main);
    view.setPoints("10,20;3,-2;5,7\n0,0;4,1;-2,3");
    assertEquals("10,20;3,-2;5,7\n0,0;4,1;-2,3", view.toPointString());
    // a point on the line of its neighbours is dropped, a one-point line is lost, a malformed point reads 0,0
    view = new SignatureView(main);
    view.setPoints("0,0;10,0;10,0\n5,5\n1,x;2,2");
    // Traced: offsets 10,0 and 10,0 run in one direction, so they merge into 20,0. The lone 5,5
    // line disappears, and 1,x reads as 0,0 followed by 2,2.
    assertEquals("0,0;20,0\n0,0;2,2", view.toPointString());
  }
}
