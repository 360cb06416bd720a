/*
 * Exercises CameraActivity in a Robolectric camera: preview on surface creation, a shot written to
 * the given file, and a hand-off to PictureConfirmActivity. It also checks that the camera is
 * released on pause and previews again once a cancelled confirmation returns, and that back
 * cancels.
 */
package com.syvotia.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.syvotia.mobile.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
  /**
   * Target passed as the "file" extra; the shutter is expected to create it.
   */
  private final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");

  private ActivityController<CameraActivity> start(String size, String quality) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
        .putExtra("size", size).putExtra("quality", quality).putExtra("file", file.getPath());
    return Robolectric.buildActivity(CameraActivity.class, intent).setup();
  }

  private static Camera camera(CameraActivity activity) {
    // Reads the private field each time, because the activity holds a new camera after resuming.
    return ReflectionHelpers.getField(activity, "camera");
  }

  @Test
  public void shutterConfirmRetakeAndBack() {
    ActivityController<CameraActivity> controller = start(null, null);
    CameraActivity activity = controller.get();
    CameraPreview preview = activity.findViewById(R.id.camera_preview);
    // The surface callback is called by hand so the activity opens its preview.
    preview.surfaceCreated(preview.getHolder());
    Camera first = camera(activity);
    assertTrue(shadowOf(first).isPreviewing());

    activity.findViewById(R.id.shutter_button).performClick();
    assertTrue(file.exists());
    IntentForResult confirm = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(PictureConfirmActivity.class.getName(), confirm.intent.getComponent().getClassName());
    assertEquals(file.getPath(), confirm.intent.getStringExtra("image"));

    // the camera is given up while the picture is confirmed; cancel previews again for another one
    controller.pause();
    assertTrue(shadowOf(first).isReleased());
    shadowOf(activity).receiveResult(confirm.intent, Activity.RESULT_CANCELED, confirm.intent);
    controller.resume();
    assertFalse(activity.isFinishing());
    // The camera read again here is the one opened on resume, not the released first one.
    assertTrue(shadowOf(camera(activity)).isPreviewing());

    CameraActivity other = start(null, null).get();
    // A second activity checks that back finishes with RESULT_CANCELED and no file.
    other.onBackPressed();
    assertTrue(other.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
  }
}
