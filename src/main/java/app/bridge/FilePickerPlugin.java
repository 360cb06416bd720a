/*
 * Lets the page pick a document and read local files. selectFile opens the system document picker
 * and leaves the action open; the answer arrives in onActivityResult, which takes a persistable
 * read grant on the chosen URI. It then returns that URI as "P" and a size string as "L", and only
 * at that point calls finish. DevicePlugin.sendFile later finds the same URI among the persisted
 * grants, copies it and releases the grant. getData separately reads a file path and returns its
 * bytes as Base64 under "D".
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import app.download.Base64Codec;

import com.syvotia.mobile.PxoActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

import core.ActivityResultListener;
import plugin.ActionPlugin;

public class FilePickerPlugin extends ActionPlugin implements ActivityResultListener {

    private static final String TAG = FilePickerPlugin.class.getSimpleName();

    /**
     * Links the picker launched in selectFile to the result handled in onActivityResult.
     */
    private static final int ACTION_CODE = 9960268;

    public FilePickerPlugin(PxoActivity a) {
        super(a);
        registerAction("/Select", "selectFile");
        registerAction("/GetData", "getData");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.i(TAG, "onActivityResult rq=" + requestCode + " rs=" + resultCode);
        // Results with other request codes fall through without sending anything or calling
        // finish.
        if (requestCode == ACTION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri pathUri = null;
                String labelFile;

                Uri filePath = data.getData();
                Context context = getActivity();
                // The persistable grant keeps read access after this callback returns, which lets
                // DevicePlugin.sendFile match the URI later through getPersistedUriPermissions.
                context.getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                pathUri = filePath;

                // "L" holds the size column as text. It is empty when the query fails or returns
                // no row, and "Unknown" when the column is null.
                labelFile = getFileSize(filePath);

                JSONObject json = new JSONObject();
                putValue(json, "C", 1);
                putValue(json, "P", pathUri);
                putValue(json, "L", labelFile);
                sendResult(json);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                sendStatus(0);
            } else {
                sendStatus(-1);
            }
            finish();
        }
    }

    /**
     * Queries with no projection and reads only the first row. Exceptions are logged and
     * swallowed, so the caller always gets a string.
     */
    private String getFileSize(Uri filePath) {
        String size = "";

        try (Cursor cursor = getActivity().getContentResolver().query(filePath, null, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columindex = cursor.getColumnIndex(OpenableColumns.SIZE);
                // For example, a 2048-byte document yields "2048".
                size = !cursor.isNull(columindex) ? cursor.getString(columindex) : "Unknown";
            }
        } catch (Exception ex) {
            Log.e(TAG, "Size file can't be recovered", ex);
        }

        return size;
    }

    public void getData() {
        // "N" is a filesystem path, not a content URI; a path that does not exist gives status -2.
        String path = getParams().getString("N", "");
        File f = new File(path);
        if (f.exists()) {
            try {
                // The buffer is sized to the whole file, so the entire file and its Base64 text,
                // about four thirds as long, are held in memory.
                byte[] buffer = new byte[(int) f.length()];
                FileInputStream is = new FileInputStream(f);
                is.read(buffer);
                is.close();

                String base64Str = Base64Codec.encode(buffer);
                Log.i(TAG, "base64Str length : " + base64Str.length());

                JSONObject json = new JSONObject();
                putValue(json, "C", 1);
                putValue(json, "D", base64Str);
                sendResult(json);
            } catch (IOException e) {
                // Read failures report the same -2 as a missing file.
                sendStatus(-2);
            }
        } else {
            sendStatus(-2);
        }
        finish();
    }

    public void selectFile() {
        Log.i(TAG, "selectFile");

        String types = "*/*";
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType(types);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Log.i(TAG, "Starting activity");
        // No finish here; onActivityResult completes the action.
        getActivity().startActivityForResult(intent, ACTION_CODE);
    }
}
