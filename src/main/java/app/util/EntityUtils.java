/*
 * Static helpers for reading entities.
 */
package app.util;

import app.http.Entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds static helpers only; the private constructor prevents instances.
 */
public final class EntityUtils {

    private EntityUtils() {
    }

    /**
     * Reads the entity's content to the end and closes it. Returns null when there is no content.
     */
    public static byte[] toByteArray(final Entity entity) throws IOException {
        final InputStream inStream = entity.getContent();
        if (inStream == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads in 4 KB steps until read reports -1; the buffer grows to hold the whole
            // content, so a large body is kept in memory in full.
            final byte[] tmp = new byte[4096];
            int len;
            while ((len = inStream.read(tmp)) != -1) {
                buffer.write(tmp, 0, len);
            }
            return buffer.toByteArray();
        } finally {
            // The stream is closed even when reading fails.
            inStream.close();
        }
    }

}
