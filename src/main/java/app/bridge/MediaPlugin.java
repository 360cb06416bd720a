/*
 * Records and plays back audio and video for the page, keeping the file returned by the inherited
 * getMediaFile. Record actions launch the system recorder through runWithPermissions. On return,
 * onActivityResult copies the recording into the media file, deletes the source and sends the file
 * URL, size and MIME type. Play actions open MediaPlayerActivity on the media file, which must
 * already exist. Every path ends with one reply and finish; status 0 means canceled, -1 a failure
 * and -2 no usable file. The audio and video variants of clear, getPath, exists and clearAll map
 * to the same method name.
 */
package app.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.syvotia.mobile.PxoActivity;
import com.syvotia.mobile.ui.MediaPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class MediaPlugin extends MediaFilePlugin {
  private static final String TAG = MediaPlugin.class.getSimpleName();
  /**
   * Both audio and video recording ask only for RECORD_AUDIO.
   */
  private static final String[] PERMISSIONS = new String[] { Manifest.permission.RECORD_AUDIO };
  /**
   * These four codes tell onActivityResult which launched activity returned, so they must stay
   * distinct.
   */
  private static final int PLAY_VIDEO_REQUEST_CODE = 3327052;
  private static final int RECORD_VIDEO_REQUEST_CODE = 3997260;
  private static final int RECORD_AUDIO_REQUEST_CODE = 5963340;
  private static final int PLAY_AUDIO_REQUEST_CODE = 5964876;

  public MediaPlugin(final PxoActivity activity) {
    super(activity);
    registerAction("/RecordAudio", "recordAudio");
    registerAction("/RecordVideo", "recordVideo");
    registerAction("/PlayAudio", "playAudio");
    registerAction("/PlayVideo", "playVideo");
    registerAction("/ClearAudio", "clear");
    registerAction("/ClearVideo", "clear");
    registerAction("/GetAudio", "getPath");
    registerAction("/GetVideo", "getPath");
    registerAction("/ExistAudio", "exists");
    registerAction("/ExistVideo", "exists");
    registerAction("/GetDataAudio", "getDataAudio");
    registerAction("/GetDataVideo", "getDataVideo");
    registerAction("/ClearAllAudio", "clearAll");
    registerAction("/ClearAllVideo", "clearAll");
  }

  /**
   * Copies in 1024-byte chunks and overwrites dst. try-with-resources closes both streams even
   * when a read or write throws the IOException up to the caller.
   */
  private void copyFile(final File src, final File dst) throws IOException {
    try (final InputStream in = new FileInputStream(src);
         final OutputStream out = new FileOutputStream(dst)) {
      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0)
        out.write(buf, 0, len);
    }
  }

  /**
   * Resolves a content URI to a file path from the DATA column. It returns null when the query
   * yields no cursor, the cursor is empty or the column is absent. The cursor is closed before the
   * path is returned.
   */
  private File getFileFromUri(final Uri uri) {
    final Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
    if (cursor != null) {
      final boolean found = cursor.moveToFirst();
      final int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
      final String path = found && idx >= 0 ? cursor.getString(idx) : null;
      cursor.close();
      return path != null ? new File(path) : null;
    }
    return null;
  }

  private void sendFileResult(final File file, final boolean audio) {
    final String localUrl = "file://" + file.getAbsolutePath();
    final String mimeDefault = audio ? "audio/mpeg3" : "video/mpeg";

    final JSONObject res = new JSONObject();
    putValue(res, "C", 1);
    putValue(res, "P", localUrl);
    // The size in bytes of the copied file.
    putValue(res, "L", file.length());
    putValue(res, "T", MediaFilePlugin.getMimeType(file, mimeDefault));
    sendResult(res);
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    Log.i(TAG, "onActivityResult rq=" + requestCode + " rs=" + resultCode);
    switch (requestCode) {
      case RECORD_AUDIO_REQUEST_CODE:
        if (resultCode == Activity.RESULT_OK) {
          // The audio recorder hands back a content URI in data. src is null when there is no URI
          // or it cannot be resolved to a path, which leads to -2.
          final File src = data != null && data.getData() != null ? getFileFromUri(data.getData()) : null;
          final File dst = getMediaFile();
          if (src != null && dst != null) {
            try {
              copyFile(src, dst);
              // The result of the delete is ignored, because the reply describes dst.
              src.delete();
              sendFileResult(dst, true);
            }
            catch (IOException e) {
              e.printStackTrace();
              sendStatus(-1);
            }
          }
          else
            sendStatus(-2);
        }
        else if (resultCode == Activity.RESULT_CANCELED)
          sendStatus(0);
        else
          sendStatus(-1);
        finish();
        break;
      case PLAY_VIDEO_REQUEST_CODE:
        if (resultCode == Activity.RESULT_OK) {
          final JSONObject res = new JSONObject();
          putValue(res, "C", 1);
          sendResult(res);
        }
        else if (resultCode == Activity.RESULT_CANCELED)
          sendStatus(0);
        else
          sendStatus(-1);
        finish();
        break;
      case RECORD_VIDEO_REQUEST_CODE:
        // The video recorder writes to getTempFile (set as EXTRA_OUTPUT in recordVideo), so data
        // is not read here. With no media file to copy into, the reply is -2.
        if (resultCode == Activity.RESULT_OK && getMediaFile() == null)
          sendStatus(-2);
        else if (resultCode == Activity.RESULT_OK) {
          final File src = getTempFile();
          final File dst = getMediaFile();
          try {
            copyFile(src, dst);
            src.delete();
            sendFileResult(dst, false);
          }
          catch (IOException e) {
            e.printStackTrace();
            sendStatus(-1);
          }
        }
        else if (resultCode == Activity.RESULT_CANCELED)
          sendStatus(0);
        else
          sendStatus(-1);
        finish();
        break;
      case PLAY_AUDIO_REQUEST_CODE:
        if (resultCode == Activity.RESULT_OK) {
          final JSONObject res = new JSONObject();
          putValue(res, "C", 1);
          sendResult(res);
        }
        else if (resultCode == Activity.RESULT_CANCELED)
          sendStatus(0);
        else
          sendStatus(-1);
        finish();
        break;
    }
  }

  /**
   * The two data actions differ only in the MIME type passed to sendData.
   */
  public void getDataAudio() {
    sendData("audio/mpeg3");
  }

  public void getDataVideo() {
    sendData("video/mpeg");
  }

  public void playAudio() {
    Log.i(TAG, "playAudio");
    final Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
    intent.setAction(Intent.ACTION_INSERT_OR_EDIT);
    // The "extraMode" and "file" extras tell MediaPlayerActivity what kind of media to play and
    // where it is.
    intent.putExtra("extraMode", "audioMode");

    final File file = getMediaFile();
    if (file != null && file.exists()) {
      intent.putExtra("file", file.getAbsolutePath());
      Log.i(TAG, "Starting activity");
      getActivity().startActivityForResult(intent, PLAY_AUDIO_REQUEST_CODE);
    }
    else {
      // With no existing media file, the reply is -2 and the action finishes without starting the
      // player.
      sendStatus(-2);
      finish();
    }
  }

  public void playVideo() {
    Log.i(TAG, "playVideo");
    final Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
    intent.setAction("android.media.action.INSERT_OR_EDIT");
    intent.putExtra("extraMode", "videoMode");
    final File file = getMediaFile();
    if (file != null && file.exists()) {
      intent.putExtra("file", file.getAbsolutePath());
      Log.i(TAG, "Starting activity");
      getActivity().startActivityForResult(intent, PLAY_VIDEO_REQUEST_CODE);
    }
    else {
      sendStatus(-2);
      finish();
    }
  }

  public void recordAudio() {
    Log.i(TAG, "recordAudio");
    final Runnable audioRecorder = new Runnable() {
      @Override public void run() {
        final Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        // "D" is the duration limit, defaulting to 60 for audio and 30 for video.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, getParams().getInt("D", 60));
        getActivity().startActivityForResult(intent, RECORD_AUDIO_REQUEST_CODE);
      }
    };
    // The launch is wrapped in a Runnable and handed to runWithPermissions with the permission
    // callback, so starting the recorder is left to that call.
    runWithPermissions(PERMISSIONS, audioRecorder, getPermissionCallback());
  }

  public void recordVideo() {
    Log.i(TAG, "recordVideo");
    final Runnable videoRecorder = new Runnable() {
      @Override public void run() {
        final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile()));
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, getParams().getInt("D", 30));
        // "S" defaults to "352x288" and is passed on as given.
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, getParams().getString("S", "352x288"));
        getActivity().startActivityForResult(intent, RECORD_VIDEO_REQUEST_CODE);
      }
    };
    runWithPermissions(PERMISSIONS, videoRecorder, getPermissionCallback());
  }
}
