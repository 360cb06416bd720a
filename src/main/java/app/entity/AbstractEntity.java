/*
 * Base for message bodies: it stores the content type, the encoding and the chunked flag, and
 * leaves content, length and repeatability to the subclass.
 */
package app.entity;

import app.http.Entity;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

/**
 * Holds the content headers and the chunked flag; subclasses supply the content.
 */
public abstract class AbstractEntity implements Entity {

    /**
     * Null means no header; protected so subclasses can set it directly.
     */
    protected Header contentType;
    protected Header contentEncoding;
    /**
     * False unless a subclass sets it.
     */
    protected boolean chunked;

    protected AbstractEntity() {
        super();
    }

    @Override
    public Header getContentType() {
        return this.contentType;
    }

    @Override
    public Header getContentEncoding() {
        return this.contentEncoding;
    }

    @Override
    public boolean isChunked() {
        return this.chunked;
    }

    /**
     * Sets the Content-Type header; null removes it.
     */
    public void setContentType(final String ctString) {
        // HTTP.CONTENT_TYPE is the Content-Type header name.
        this.contentType = (ctString != null) ? new BasicHeader(HTTP.CONTENT_TYPE, ctString) : null;
    }

}
