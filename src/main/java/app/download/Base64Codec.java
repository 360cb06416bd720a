/*
 * Wraps Android's Base64 for the app: encode gives one-line text, and decode reads the default
 * format.
 */
package app.download;

import android.util.Base64;

/**
 * Base64 text of binary content. The text is written without line breaks, so it can go into
 * data URIs and JSON values as it is.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        // DEFAULT decoding skips line breaks, so text wrapped by other encoders reads as well.
        return Base64.decode(text, Base64.DEFAULT);
    }
}
