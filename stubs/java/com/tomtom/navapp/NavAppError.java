// Stand-in for the TomTom navigation app client library (com.tomtom.navapp): an error reported to ErrorCallback.
package com.tomtom.navapp;

import android.util.Log;

public class NavAppError {
    private final String errorMessage;
    private final Throwable cause;

    NavAppError(String errorMessage, Throwable cause) {
        this.errorMessage = errorMessage;
        this.cause = cause;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getStackTraceString() {
        return Log.getStackTraceString(cause);
    }
}
