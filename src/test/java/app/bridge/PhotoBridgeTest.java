/*
 * Tests the camera bridge. Pictures come from the system camera, the in-app camera, a picked file
 * or base64 data, and end up in the sandbox media folder. Replies give the code C, MIME type T and
 * path P. A capture goes to the temp file under external files, which the bridge turns by its EXIF
 * orientation, scales and saves into media before deleting the temp file. jpeg builds test
 * pictures of a given size and orientation, size decodes one back to WxH, and answer hands a
 * result to the activity the call started. setUp grants CAMERA, so only the denial case sees a
 * permission request.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.syvotia.mobile.BridgeTestSupport;
import com.syvotia.mobile.MainActivity;
import com.syvotia.mobile.R;
import com.syvotia.mobile.ui.CameraActivity;
import com.syvotia.mobile.ui.PictureConfirmActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import app.download.Base64Codec;
import app.download.ExifGpsHelper;
import app.download.SandboxFiles;
import core.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class PhotoBridgeTest {
  private MainActivity main;
  private File media;
  private File temp;

  @Before
  public void setUp() {
    main = BridgeTestSupport.start();
    BridgeTestSupport.answerPermissions(main, PackageManager.PERMISSION_GRANTED); // notifications, asked at start
    // The parent of any media file is the media folder itself, where results are expected.
    media = SandboxFiles.getInstance().getFile("media", "x").getParentFile();
    // The capture target: the camera writes it and the bridge reads it back.
    temp = new File(main.getExternalFilesDir(null), "file.tmp");
    shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
  }

  private String call(String action) {
    return BridgeTestSupport.call(main, "pxo://Camera/" + action.replace("?", "?callback=cb&"));
  }

  private JSONObject json(String action) throws Exception {
    return new JSONObject(call(action));
  }

  /** The activity the call started for result answers. */
  private String answer(String action, int resultCode, Intent data) {
    assertNull(call(action));
    IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    shadowOf(main).receiveResult(started.intent, resultCode, data);
    return BridgeTestSupport.lastReply(main);
  }

  /** A JPEG of that size with that EXIF orientation (null: none). */
  private static File jpeg(File file, int width, int height, String orientation) throws Exception {
    try (OutputStream out = new FileOutputStream(file)) {
      // A quality-90 JPEG of a blank bitmap; only its size matters to the tests.
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    if (orientation != null) {
      ExifInterface exif = new ExifInterface(file.getPath());
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
      exif.saveAttributes();
    }
    return file;
  }

  private static String size(File file) {
    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
    return bitmap.getWidth() + "x" + bitmap.getHeight();
  }

  @Test
  public void systemCameraPhotoIsTurnedAndScaled() throws Exception {
    assertNull(call("Take?N=p.jpg&S=100x100"));
    IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
    // The output is a content URI of the app's file provider, not a file path.
    Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("com.syvotia.mobile.provider", output.getAuthority());
    // the camera app writes a 200x100 picture taken turned by 90°
    jpeg(temp, 200, 100, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    // RESULT_OK with no data: the bridge takes the picture from the output file.
    shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
    File photo = new File(media, "p.jpg");
    assertEquals(new JSONObject().put("C", 1).put("T", "image/jpeg").put("P", photo.getAbsolutePath()).toString(),
        BridgeTestSupport.lastReply(main));
    // 200x100 turned by 90 degrees is 100x200, and fitting that into the 100x100 box of S halves
    // it to 50x100.
    assertEquals("50x100", size(photo));
    // The temp file is gone once the photo is saved into media.
    assertFalse(temp.exists());

    // Cancelling the camera answers C 0.
    assertEquals("{\"C\":0}", answer("Take?N=p.jpg", Activity.RESULT_CANCELED, null));
    shadowOf(main.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    // With CAMERA denied, Take defers to a permission request, and refusing it gives C -6.
    assertNull(call("Take?N=p.jpg"));
    assertEquals(Manifest.permission.CAMERA, BridgeTestSupport.answerPermissions(main, PackageManager.PERMISSION_DENIED)[0]);
    assertEquals("{\"C\":-6}", BridgeTestSupport.lastReply(main));
  }

  @Test
  public void inAppCameraPhoto() throws Exception {
    // camera.version is switched to inapp only around the call and restored in finally, so other
    // tests keep the system camera.
    Properties config = ReflectionHelpers.getField(AppConfig.getInstance(), "properties");
    config.setProperty("camera.version", "inapp");
    try {
      assertNull(call("Take?N=q.png&Q=L&F=PNG"));
    } finally {
      config.setProperty("camera.version", "current");
    }
    IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    // The in-app camera gets quality L and the temp path as string extras.
    assertEquals("L " + temp.getAbsolutePath(), started.intent.getStringExtra("quality") + " " + started.intent.getStringExtra("file"));
    ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup();
    camera.get().findViewById(R.id.shutter_button).performClick();
    jpeg(temp, 1000, 500, null); // the picture the camera hands over
    IntentForResult confirm = shadowOf(camera.get()).getNextStartedActivityForResult();
    PictureConfirmActivity screen = Robolectric.buildActivity(PictureConfirmActivity.class, confirm.intent).setup().get();
    screen.findViewById(R.id.confirm_button).performClick();
    shadowOf(camera.get()).receiveResult(confirm.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    shadowOf(main).receiveResult(started.intent, shadowOf(camera.get()).getResultCode(), null);
    // F=PNG makes the reply type image/png although the capture was a JPEG. The 1000x500 picture
    // fitted into 800x600 scales by min(0.8, 1.2) = 0.8, giving 800x400.
    assertEquals("image/png", new JSONObject(BridgeTestSupport.lastReply(main)).getString("T"));
    // without S the Q preset is the box: 800x600
    assertEquals("800x400", size(new File(media, "q.png")));
  }

  @Test
  public void createSelectRotateAndConvert() throws Exception {
    File picked = jpeg(new File(main.getCacheDir(), "picked.jpg"), 40, 20, null);
    // RESULT_OK without a picked URI answers C -2.
    assertEquals("{\"C\":-2}", answer("Select?N=s.png", Activity.RESULT_OK, null));
    assertEquals("image/png", new JSONObject(answer("Select?N=s.png&F=PNG", Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(picked)))).getString("T"));
    // A selected picture keeps its 40x20 size when no S is given.
    assertEquals("40x20", size(new File(media, "s.png")));
    ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from other bytes
    File junk = Files.write(new File(main.getCacheDir(), "junk.jpg").toPath(), "no image".getBytes()).toFile();
    // Bytes that decode to no bitmap answer C -1.
    assertEquals("{\"C\":-1}", answer("Select?N=j.png", Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk))));

    // The picked JPEG's bytes in base64, URL-encoded below so that +, / and = survive the query.
    String data = Base64Codec.encode(Files.readAllBytes(picked.toPath()));
    assertEquals(new File(media, "c.jpg").getAbsolutePath(), json("Create?N=c.jpg&D=" + Uri.encode(data)).getString("P"));
    // GetData returns the same base64 that Create was given, so the file holds the bytes
    // unchanged.
    assertEquals(data, json("GetData?N=c.jpg").getString("D"));
    assertEquals("image/jpeg", json("Rotate?N=c.jpg").getString("T"));
    // Rotate turns 40x20 into 20x40.
    assertEquals("20x40", size(new File(media, "c.jpg")));
    assertEquals("image/png", json("ConvertFormat?N=c.jpg&F=PNG").getString("T"));
    // Bytes 1 to 3 of a PNG file are the letters PNG, so the file keeps its .jpg name but now
    // holds PNG data.
    assertEquals("PNG", new String(Files.readAllBytes(new File(media, "c.jpg").toPath()), 1, 3));
  }

  @Test
  public void exifLocation() throws Exception {
    String e = jpeg(new File(media, "e.jpg"), 20, 10, null).getPath();
    // Reading a picture with no GPS tags and writing that result back leaves it without a
    // location, so GetExif answers only C 1.
    ExifGpsHelper.writeExifLocation(e, ExifGpsHelper.readExifLocation(e)); // no GPS tags read, none written
    assertEquals("{\"C\":1}", call("GetExif?N=e.jpg"));
    assertEquals("{\"C\":1}", call("SetExif?N=e.jpg&LA=-33.5&LG=151.25"));
    JSONObject geo = json("GetExif?N=e.jpg");
    assertEquals(-33.5, geo.getDouble("LA"), 1e-9);
    assertEquals(151.25, geo.getDouble("LG"), 1e-9);
    // D has the EXIF date form yyyy:MM:dd HH:mm:ss.
    assertTrue(geo.getString("D").matches("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    // without LA and LG a fixed place is written
    call("SetExif?N=e.jpg");
    assertEquals(48.85468, json("GetExif?N=e.jpg").getDouble("LA"), 1e-6);
    // A missing file answers C -1.
    assertEquals("{\"C\":-1}", call("GetExif?N=none.jpg"));
  }
}
