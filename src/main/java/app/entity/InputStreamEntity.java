/*
 * Entity backed by one caller-supplied input stream, set through setContent, with an optional
 * length set through setContentLength. It can be written only once because writeTo drains and
 * closes the stream, which is why it reports itself as not repeatable.
 */
package app.entity;

import org.apache.http.impl.io.EmptyInputStream;
import org.apache.http.util.Args;
import org.apache.http.util.Asserts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputStreamEntity extends AbstractEntity {

    private InputStream content;
    private long contentLength;

    public InputStreamEntity() {
        super();
        // -1 marks an unknown length until setContentLength is called.
        this.contentLength = -1;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public InputStream getContent() {
        // Fails if setContent was never called, so writeTo fails too in that case.
        Asserts.check(this.content != null, "Content has not been provided");
        return this.content;
    }

    @Override
    public void writeTo(OutputStream outStream) throws IOException {
        Args.notNull(outStream, "Output stream");
        InputStream inStream = getContent();
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ( (len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        } finally {
            // Closed even when a read or write throws.
            inStream.close();
        }
    }

    @Override
    public long getContentLength() {
        return this.contentLength;
    }

    @Override
    public boolean isStreaming() {
        // The shared empty stream counts as no streaming content.
        return this.content != null && this.content != EmptyInputStream.INSTANCE;
    }

    public void setContent(final InputStream inStream) {
        this.content = inStream;
    }

    public void setContentLength(final long len) {
        this.contentLength = len;
    }
}
