/*
 * Copies one stream into another through a single 8 KiB buffer and reports how many bytes were
 * copied.
 */
package streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers
 */
public final class StreamUtils {

    private static final int BUFFER_SIZE = 8192;

    private StreamUtils() {
    }

    /**
     * Copies everything left in <code>in</code> to <code>out</code>. Neither stream is closed.
     *
     * @return the number of bytes copied
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int count;
        // Each pass writes only the count just read, so a short final read of 100 bytes adds 100.
        // The long total can hold sizes beyond the int range.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            total += count;
        }
        out.flush();
        return total;
    }
}
