/*
 * NOT_SET is what PreferencesManager returns when no mode is stored.
 */
package com.fenvevo.readerlib.model;

public enum ConnectionMode {
    NOT_SET,
    CABLE,
    BLUETOOTH_SMART
}
