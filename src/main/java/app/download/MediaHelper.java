/*
 * Moves media between files in the sandbox "media" directory and base64 data URIs, and validates
 * JSON arrays of custom fields. readMediaBase64 resolves a field's "V" value to a file, keeps it
 * only if its canonical path stays inside the media directory, and prefixes the encoded bytes with
 * a MIME type found by probing the image header. saveBase64Image does the reverse for URIs that
 * match DATA_URI_PATTERN, writing under a timestamped name. isValidJsonArray checks required keys
 * and the "T" type against RestProcessBridge.ITEM_TYPES.
 */
package app.download;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.RestProcessBridge;

public final class MediaHelper {

    /**
     * Log lines appear under RestProcessBridge's simple name.
     */
    protected static final String TAG = RestProcessBridge.class.getSimpleName();
    /**
     * Group 1 captures the extension, so "data:image/png;base64,..." gives "png", and the optional
     * charset part may sit before ";base64,".
     */
    public static final Pattern DATA_URI_PATTERN = Pattern.compile("^data:image\\/((?:png|jpeg|bmp|jpg|svg|ico|tif|tiff))(?:;charset=utf-8)?;base64,");

    private static String generatePhotoName() {
        long timestamp = System.currentTimeMillis();
        return "photo_" + timestamp;
    }

    public static String readMediaBase64(JSONObject customField) throws IOException, JSONException {

        String mediaId = customField.getString("V");
        String base64Str = null;
        File fileMedia = SandboxFiles.getInstance().getFile("media", mediaId);
        // Resolving "." inside the media directory and canonicalizing it gives the directory's
        // real path, which is then used as the prefix for the containment test.
        File mediaDir = SandboxFiles.getInstance().getFile("media", ".").getCanonicalFile();
        // Appending the separator keeps a sibling directory whose name only begins with the same
        // text from passing. Ids that resolve outside the directory, or files that don't exist,
        // leave the result null.
        if (fileMedia.getCanonicalPath().startsWith(mediaDir.getPath() + File.separator) && fileMedia.exists()) {
            // The buffer is sized from the file length cast to int.
            byte[] bytes = new byte[(int) fileMedia.length()];
            try (FileInputStream fis = new FileInputStream(fileMedia);) {
                // Read File Content
                fis.read(bytes);
            }
            base64Str = Base64Codec.encode(bytes);
            Log.i(TAG, "base64Str length : " + base64Str.length());
            // getMimeType returns "" for data that cannot be decoded as an image, which gives the
            // prefix "data:;base64,".
            String mime = "data:" + getMimeType(fileMedia.getPath()) + ";base64,";
            base64Str = mime + base64Str;
        }

        return base64Str;
    }

    /**
     * With inJustDecodeBounds only the header is read, so outMimeType is filled in, for example
     * "image/png", without decoding pixels. It stays null when the format is not recognized.
     */
    private static String getMimeType(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        String result = options.outMimeType;
        return result == null ? "" : result;
    }

    private static boolean isFlagged(JSONObject customField) throws JSONException {
        // A missing "O" key or a JSON null counts as not flagged.
        return !customField.isNull("O") && customField.getBoolean("O");
    }


    /**
     * A null or empty string counts as valid. Each element must be an object with a non-empty
     * value for every required key, except that in strict mode "V" is skipped when "O" is true.
     * For example, [{"V":"","O":true}] with key "V" passes when strict and fails when not strict.
     * A missing key throws and returns false.
     */
    public static boolean isValidJsonArray(String strArray, boolean strict, String... requiredKeys) {
        Log.d(TAG, "isValidStringJsonArray : " + strArray + " keys : " + Arrays.toString(requiredKeys));
        // Test empty or null
        if (strArray == null || strArray.isEmpty()) {
            return true;
        }

        // Test valid array
        JSONArray array;
        try {
            array = new JSONArray(strArray);
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
            return false;
        }

        // Test Key and null values
        for (int i = 0; i < array.length(); i++) {
            try {
                for (String key : requiredKeys) {
                    if ("V".equals(key) && strict && isFlagged(array.getJSONObject(i))) {
                        continue;
                    }
                    if (array.getJSONObject(i).getString(key).isEmpty()) {
                        return false;
                    }
                }
                // isNull is also true for an absent "T", so elements without a type skip the type
                // check.
                if (array.getJSONObject(i).isNull("T")) {
                    continue;
                }
                String type = array.getJSONObject(i).getString("T");

                if (type.isEmpty() || !RestProcessBridge.ITEM_TYPES.contains(type)) {
                    return false;
                }

            } catch (JSONException e) {
                Log.d(TAG, e.toString());
                return false;
            }
        }
        return true;
    }

    public static String saveBase64Image(String encoded) throws IOException {
        Matcher m = DATA_URI_PATTERN.matcher(encoded);
        if (m.find()) {
            String extension = m.group(1);
            String photoName = MediaHelper.generatePhotoName() + "." + extension;
            // The payload is the text between the first and second comma, which is the whole
            // base64 body because base64 contains no commas.
            String encodedContent = encoded.split(",")[1];

            byte[] bytes = Base64Codec.decode(encodedContent);
            // The file is created in the sandbox "media" directory, which readMediaBase64 later
            // reads from.
            File filePhoto = SandboxFiles.getInstance().getFile("media", photoName);
            try (FileOutputStream fos = new FileOutputStream(filePhoto.getPath());) {
                fos.write(bytes);
            }
            return photoName;
        }
        return null;
    }

    public static Map<String, String> parseStringMap(String items, String keyName, String valueName) throws JSONException {
        JSONArray list = new JSONArray(items);
        Map<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < list.length(); i++) {

            // If a key repeats, the later element wins. A missing key or value throws
            // JSONException to the caller.
            result.put(list.getJSONObject(i).getString(keyName), list.getJSONObject(i).getString(valueName));
        }
        return result;
    }

}
