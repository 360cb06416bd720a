// Stand-in for the TomTom navigation app client library (com.tomtom.navapp): receives the client's errors.
package com.tomtom.navapp;

public interface ErrorCallback {
    void onError(NavAppError navAppError);
}
