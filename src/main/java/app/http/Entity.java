/*
 * The contract a body type fulfils, so code can read it through getContent or write it through
 * writeTo, and can tell from the flags whether that can be done again.
 */
package app.http;

import org.apache.http.Header;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A message body with its content headers.
 */
public interface Entity {

    /**
     * True when the content can be read more than once.
     */
    boolean isRepeatable();

    /**
     * True when the body is sent in chunks rather than with a length.
     */
    boolean isChunked();

    /**
     * The length in bytes, or a negative number when it is unknown.
     */
    long getContentLength();

    Header getContentType();

    Header getContentEncoding();

    /**
     * EntityUtils.toByteArray treats a null stream as no content.
     */
    InputStream getContent();

    void writeTo(OutputStream outstream) throws IOException;

    /**
     * True while the content still depends on an underlying stream.
     */
    boolean isStreaming();

}
