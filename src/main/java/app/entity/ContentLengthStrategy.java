package app.entity;

import app.http.Message;
import app.http.ProtocolException;

public interface ContentLengthStrategy {

    /**
     * Returns the body length for the message. Throws ProtocolException when it cannot be
     * determined.
     */
    long determineLength(Message message) throws ProtocolException;

}
