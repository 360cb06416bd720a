/*
 * Computes the body length of an HTTP message, or fails with ProtocolException.
 */
package app.entity;

import org.apache.http.HttpMessage;
import org.apache.http.ProtocolException;

public interface ContentLengthStrategy {

    long determineLength(HttpMessage message) throws ProtocolException;

}
