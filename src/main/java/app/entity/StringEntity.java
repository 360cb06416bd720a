/*
 * Entity holding a string encoded to bytes once in the constructor, so length, content and writing
 * all come from the same array and the entity can be read any number of times.
 */
package app.entity;

import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.Args;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StringEntity extends AbstractEntity implements Cloneable {

    protected final byte[] bytes;

    public StringEntity(final String string, final ContentType contentType) {
        super();
        Args.notNull(string, "Source string");
        // The charset comes from the content type, or HTTP.DEF_CONTENT_CHARSET when none is given.
        Charset charset = (contentType != null) ? contentType.getCharset() : null;
        if (charset == null) {
            charset = HTTP.DEF_CONTENT_CHARSET;
        }
        // Length is counted in bytes, not characters: "é" encoded as UTF-8 gives 2 bytes, so
        // getContentLength reports 2.
        this.bytes = string.getBytes(charset);
        if (contentType != null) {
            // Without a content type no header is set, even though the default charset was used
            // for encoding.
            setContentType(contentType.toString());
        }
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public long getContentLength() {
        return this.bytes.length;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(this.bytes);
    }

    @Override
    public void writeTo(final OutputStream output) throws IOException {
        Args.notNull(output, "Output stream");
        output.write(this.bytes);
        // Flushed so the bytes are pushed to the output before returning.
        output.flush();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The clone shares the same byte array, which this class never writes after construction.
        return super.clone();
    }

}
