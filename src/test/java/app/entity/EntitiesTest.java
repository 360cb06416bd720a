/*
 * Exercises the HTTP entity classes. InputStreamEntity wraps a stream that can be read once and
 * closes it after writing, including when writing fails. ByteArrayEntity copies a one-shot or
 * unknown-length source into memory so it can be written many times. It passes a repeatable source
 * of known length through as it is. StringEntity counts its length in bytes of its charset, and
 * write captures writeTo output for byte-by-byte comparison.
 */
package app.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.entity.ContentType;
import org.apache.http.impl.io.EmptyInputStream;
import org.junit.Test;

public class EntitiesTest {

    /** A stream that records whether it was closed. */
    static class TrackedStream extends ByteArrayInputStream {
        boolean closed;

        TrackedStream(String text) {
            super(text.getBytes(StandardCharsets.US_ASCII));
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    static byte[] write(app.http.Entity entity) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        return out.toByteArray();
    }

    @Test
    public void byteArrayEntityBuffersOneShotContentAndWritesItTwice() throws IOException {
        TrackedStream stream = new TrackedStream("hello");
        InputStreamEntity oneShot = new InputStreamEntity();
        oneShot.setContent(stream);
        oneShot.setContentLength(5);

        // Building from a non-repeatable source reads it fully and closes its stream at once,
        // before any write.
        ByteArrayEntity entity = new ByteArrayEntity(oneShot);

        assertTrue(stream.closed);
        assertTrue(entity.isRepeatable());
        assertFalse(entity.isStreaming());
        assertEquals(5, entity.getContentLength());
        assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), write(entity));
        // The second write yields the same bytes, so they come from the in-memory copy and not
        // from the already closed stream.
        assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), write(entity));
    }

    @Test
    public void byteArrayEntityBuffersUnknownLengthAndPassesKnownRepeatableThrough() throws IOException {
        TrackedStream stream = new TrackedStream("abc");
        // Anonymous subclass whose only change is to report repeatable; content and length still
        // come from the setters below.
        InputStreamEntity repeatable = new InputStreamEntity() {
            @Override
            public boolean isRepeatable() {
                return true;
            }
        };
        repeatable.setContent(stream);
        repeatable.setContentLength(3);
        ByteArrayEntity passed = new ByteArrayEntity(repeatable);
        assertFalse(stream.closed);
        // Repeatable and of known length: the wrapper hands back the very same stream and copies
        // nothing.
        assertSame(stream, passed.getContent());
        assertTrue(passed.isStreaming());

        // The same source with length -1 forces buffering, and the length then comes from the
        // bytes read: 3.
        repeatable.setContentLength(-1);
        ByteArrayEntity buffered = new ByteArrayEntity(repeatable);
        assertTrue(stream.closed);
        assertEquals(3, buffered.getContentLength());
        assertFalse(buffered.isStreaming());
    }

    @Test
    public void stringEntityLengthIsByteCountInItsCharset() throws IOException {
        StringEntity utf8 = new StringEntity("caf\u00e9", ContentType.create("text/plain", StandardCharsets.UTF_8));
        // The accented e takes two bytes in UTF-8, so four characters count as 5 bytes.
        assertEquals(5, utf8.getContentLength());
        assertEquals("Content-Type", utf8.getContentType().getName());
        assertEquals("text/plain; charset=UTF-8", utf8.getContentType().getValue());
        assertArrayEquals("caf\u00e9".getBytes(StandardCharsets.UTF_8), write(utf8));

        // With no content type the text is written as ISO-8859-1, one byte per character, giving 4
        // and no Content-Type header.
        StringEntity plain = new StringEntity("caf\u00e9", null);
        assertEquals(4, plain.getContentLength());
        assertNull(plain.getContentType());
        assertArrayEquals("caf\u00e9".getBytes(StandardCharsets.ISO_8859_1), write(plain));

        assertThrows(IllegalArgumentException.class, () -> new StringEntity(null, null));
    }

    @Test
    public void inputStreamEntityIsOneShotAndClosesItsStream() throws IOException {
        InputStreamEntity entity = new InputStreamEntity();
        assertFalse(entity.isRepeatable());
        // Before setContent the length reads -1 and getContent throws IllegalStateException.
        assertEquals(-1, entity.getContentLength());
        assertFalse(entity.isStreaming());
        assertThrows(IllegalStateException.class, entity::getContent);

        TrackedStream stream = new TrackedStream("data");
        entity.setContent(stream);
        entity.setContentLength(4);
        assertTrue(entity.isStreaming());
        assertEquals(4, entity.getContentLength());
        assertArrayEquals("data".getBytes(StandardCharsets.US_ASCII), write(entity));
        assertTrue(stream.closed);

        // isStreaming is true only while a real stream is set; the shared EmptyInputStream counts
        // as not streaming.
        entity.setContent(EmptyInputStream.INSTANCE);
        assertFalse(entity.isStreaming());
    }

    @Test
    public void inputStreamEntityClosesItsStreamWhenWritingFails() {
        TrackedStream stream = new TrackedStream("data");
        InputStreamEntity entity = new InputStreamEntity();
        entity.setContent(stream);
        // Every write throws, so writeTo fails on the first byte, and the stream must still end up
        // closed.
        OutputStream failing = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("broken pipe");
            }
        };

        assertThrows(IOException.class, () -> entity.writeTo(failing));
        assertTrue(stream.closed);
    }
}
