/*
 * An immutable carrier of one log message; toString wraps the message, as in
 * BackendLogEvent{reader connected}.
 */
package com.fenvevo.readerlib.model;

/**
 * A line the card-reader library wants in the backend's log; posted on CoreState's bus.
 */
public class BackendLogEvent {
    private final String mMessage;

    public BackendLogEvent(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "BackendLogEvent{" + mMessage + "}";
    }
}
