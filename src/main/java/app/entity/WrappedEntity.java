package app.entity;

import app.http.Entity;
import org.apache.http.Header;
import org.apache.http.util.Args;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Forwards every Entity call to another entity, so subclasses override only the calls they change,
 * as ByteArrayEntity does for content and length.
 */
public class WrappedEntity implements Entity {

    protected Entity wrapped;

    public WrappedEntity(final Entity wrapped) {
        super();
        // A null entity is rejected here with IllegalArgumentException, so the forwarding methods
        // start with a non-null target.
        this.wrapped = Args.notNull(wrapped, "Wrapped entity");
    }

    @Override
    public boolean isRepeatable() {
        return wrapped.isRepeatable();
    }

    @Override
    public boolean isStreaming() {
        return wrapped.isStreaming();
    }

    @Override
    public boolean isChunked() {
        return wrapped.isChunked();
    }

    @Override
    public long getContentLength() {
        return wrapped.getContentLength();
    }

    @Override
    public InputStream getContent() {
        return wrapped.getContent();
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        wrapped.writeTo(outstream);
    }

    @Override
    public Header getContentEncoding() {
        return wrapped.getContentEncoding();
    }

    @Override
    public Header getContentType() {
        return wrapped.getContentType();
    }

}
