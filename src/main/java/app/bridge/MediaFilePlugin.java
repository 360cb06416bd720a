package app.bridge;

import app.download.Base64Codec;
import app.download.SandboxFiles;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.syvotia.mobile.PxoActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.json.JSONObject;

import core.ActivityResultListener;
import plugin.ActionPlugin;

/**
 * Actions on files in the sandbox "media" folder. A missing file or a rejected name replies -2.
 */
public class MediaFilePlugin extends ActionPlugin implements ActivityResultListener {

  private static final String TAG = MediaFilePlugin.class.getSimpleName();

  /**
   * Constructor
   */
  protected MediaFilePlugin(PxoActivity activity) {
    super(activity);
  }

  /**
   * Get file mime type
   * returns the default if none was found
   */
  protected static String getMimeType(File file, String defaultContentType) {
    Log.i(TAG, "getMimeType");

    String result;
    try {
      // use stream to detect mime type
      InputStream filePath = new BufferedInputStream(new FileInputStream(file));
      // Detects the type from the first bytes of the file. An unknown type gives null, and then
      // the default is used.
      result = URLConnection.guessContentTypeFromStream(filePath);
      filePath.close();
    } catch (Exception ex) {
      // if error use default content type
      result = defaultContentType;
    }
    // check if result is filled in
    if(result == null) result = defaultContentType;

    // return result
    return result;
  }

  /**
   * Scales by the smaller ratio so the image fits inside newWidth by newHeight and keeps its
   * aspect. For example, 4000x3000 into 800x800 gives ratio 0.2 and 800x600. The ratio uses the
   * unrotated size.
   */
  protected static Bitmap scaleBitmap(Bitmap srcBmp, int newWidth, int newHeight, int rotation) {
    int srcWidth = srcBmp.getWidth();
    int srcHeight = srcBmp.getHeight();

    float ratioW = (float) newWidth / srcWidth;
    float ratioH = (float) newHeight / srcHeight;
    float ratio = (ratioW < ratioH) ? ratioW : ratioH;

    final Matrix matrix = new Matrix();
    matrix.preRotate(rotation);
    matrix.postScale(ratio, ratio);
    return Bitmap.createBitmap(srcBmp, 0, 0, srcWidth, srcHeight, matrix, false);
  }

  /**
   * Send data to extension
   */
  public void sendData(String defaultContentType)
  {
    Log.i(TAG, "getData");

    // get file
    File file = getMediaFile();
    if(file == null || !file.exists()) {
      sendStatus(-2);
    } else {
      try {
        // load file content in base64
        byte[] buffer = new byte[(int) file.length()];
        FileInputStream stream = new FileInputStream(file);
        stream.read(buffer);
        stream.close();
        String base64Str = Base64Codec.encode(buffer);
        Log.i(TAG, "base64Str length : " + base64Str.length());

        // build result
        JSONObject result = new JSONObject();
        putValue(result, "C", 1);
        putValue(result, "T", getMimeType(file, defaultContentType));
        putValue(result, "D", base64Str);
        sendResult(result);

      } catch (IOException e) {
        sendStatus(-2);
      }
    }

    finish();
  }

  protected File getMediaFile() {
    // Without "N", a fresh timestamped name is used, which normally matches no file and leads to
    // -2.
    String filename = getParams().getString("N", "sample_" + System.currentTimeMillis());
    if (!isRelativeInside(filename)) {
      Log.w(TAG, "Rejected media file name");
      return null;
    }
    SandboxFiles sandbox = SandboxFiles.getInstance();
    File dir = sandbox.getFile("media", filename);
    return dir;
  }

  /**
   * Check that a relative name does not leave the folder it is resolved against
   */
  private static boolean isRelativeInside(String name) {
    // Rejects names that start at a root or climb above the media folder. "a/../b" passes; "../b"
    // and "a/../../b" fail.
    if (name == null || name.startsWith("/") || name.startsWith("\\") || new File(name).isAbsolute()) return false;
    int depth = 0;
    // Splits on both slash kinds. Empty and "." parts leave the depth unchanged.
    for (String part : name.split("[/\\\\]")) {
      if (part.equals("..")) {
        if (--depth < 0) return false;
      } else if (!part.isEmpty() && !part.equals(".")) {
        depth++;
      }
    }
    return true;
  }

  /**
   * Get a temporary file
   */
  public File getTempFile() {
    return new File(getActivity().getExternalFilesDir(null), "file.tmp");
  }

  /**
   * Clear media file
   */
  public void clear() {
    Log.i(TAG, "clear");

    File file = getMediaFile();
    if(file == null || !file.exists()) {

      sendStatus(-2);

    } else {
      // Success means delete removed the file; a refusal or a SecurityException gives -3.
      boolean isOK = false;
      try {
        isOK = file.delete();
        if (!isOK) {
          sendStatus(-3);
        }
      } catch (SecurityException ex) {
        ex.printStackTrace();
        sendStatus(-3);
      }

      if(isOK) {
        JSONObject result = new JSONObject();
        putValue(result, "C", 1);
        sendResult(result);
      }
    }

    finish();
  }

  /**
   * Clear all medias files
   */
  public void clearAll() {
    Log.i(TAG, "clearAll");

    boolean error = false;
    SandboxFiles sandbox = SandboxFiles.getInstance();
    File[] files = sandbox.listDir("media");
    for(File f : files) {
      try {
        error |= !f.delete();
      } catch (SecurityException ex) {
        error = true;
      }
    }

    // send result to web application
    JSONObject result = new JSONObject();
    // -1 if any deletion failed or threw SecurityException. The remaining files are still tried.
    putValue(result, "C", error ? -1 : 1);
    sendResult(result);

    finish();
  }

  /**
   * Test if media file exists
   *
   */
  public void exists() {
    Log.i(TAG, "exists");

    File file = getMediaFile();
    if(file == null || !file.exists()) {

      sendStatus(-2);

    } else {

      JSONObject result = new JSONObject();
      putValue(result, "C", 1);
      sendResult(result);
    }

    finish();
  }

  /**
   * Get image data (base64 string)
   */
  public void getData() {
    Log.i(TAG, "getData");
    sendData("image/jpeg");
  }

  /**
   * Get the path of selected image file
   * Result on success: { "C": 1, "P": <path> }
   * Result on failure: error code -2
   */
  public void getPath() {
    Log.i(TAG, "get path");

    // get file
    File file = getMediaFile();
    if(file == null || !file.exists()) {

      sendStatus(-2);

    } else {

      // get file path
      String path = "file://" + file.getAbsolutePath();

      // build result
      JSONObject result = new JSONObject();
      putValue(result, "C", 1);
      putValue(result, "P", path);
      sendResult(result);
    }

    finish();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // no-op
  }
}
