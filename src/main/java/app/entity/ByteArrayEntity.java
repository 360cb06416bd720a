/*
 * Wraps an entity and buffers its content in memory when it cannot be replayed or its length is
 * unknown, so it can always be read again. When buffered, content, length and writing use the byte
 * array and streaming and chunking report false; otherwise each call goes to the wrapped entity.
 */
package app.entity;

import app.http.Entity;
import org.apache.http.util.Args;
import app.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteArrayEntity extends WrappedEntity {

    private final byte[] bytes;

    public ByteArrayEntity(final Entity entity) throws IOException {
        super(entity);
        // A one-shot stream, or any entity reporting length -1, is read fully here; a repeatable
        // entity with a known length stays unbuffered.
        if (!entity.isRepeatable() || entity.getContentLength() < 0L) {
            this.bytes = EntityUtils.toByteArray(entity);
        } else {
            bytes = null;
        }
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isStreaming() {
        return bytes == null && super.isStreaming();
    }

    @Override
    public InputStream getContent() {
        return (this.bytes != null) ? new ByteArrayInputStream(this.bytes) : super.getContent();
    }

    @Override
    public boolean isChunked() {
        return bytes == null && super.isChunked();
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        Args.notNull(outstream, "Output stream");
        if (this.bytes != null) {
            outstream.write(this.bytes);
        } else {
            super.writeTo(outstream);
        }
    }

    @Override
    public long getContentLength() {
        return (this.bytes != null) ? this.bytes.length : super.getContentLength();
    }

}
