/*
 * Stores every setting as a string in one private SharedPreferences file and converts it on read:
 * booleans through Boolean.parseBoolean, connection modes through the enum name. The typed getters
 * and setters all go through getString and setKV, so the rule that null removes a key holds for
 * each of them. The constructor takes the file from CoreState's context, so CoreState must have
 * its context before the first instance is made.
 */
package com.fenvevo.merchant.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.readerlib.model.ConnectionMode;

/**
 * The user's settings, kept as text in SharedPreferences of CoreState's context. Setting a
 * value to null removes it.
 */
public class PreferencesManager {
    public static final String PREFERENCES_NAME = "merchant_preferences";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_SUPPORT_PHONE_NUMBER = "support_phone_number";
    public static final String KEY_SELECTED_READER_TYPE = "selected_reader_type";
    public static final String KEY_PIN_PLUS_GMX_CONNECTION_MODE = "pin_plus_gmx_connection_mode";
    public static final String KEY_PIN_PLUS_GMX_BT_SMART_ADDRESS = "pin_plus_gmx_bt_smart_address";
    public static final String KEY_PIN_PLUS_IS_PIN_LITE_READER = "pin_plus_is_pin_lite_reader";
    public static final String KEY_PIN_PLUS_IS_WUBLE_READER = "pin_plus_is_wuble_reader";
    public static final String KEY_PIN_PLUS_IS_PIN_CSR_READER = "pin_plus_is_pin_csr_reader";
    public static final String KEY_PIN_PLUS_AIR_CONNECTION_MODE = "pin_plus_air_connection_mode";
    public static final String KEY_PIN_PLUS_AIR_BT_SMART_ADDRESS = "pin_plus_air_bt_smart_address";
    public static final String KEY_PIN_PLUS_AIR_HAS_PIN_PAD = "pin_plus_air_has_pin_pad";
    public static final String KEY_PIN_PLUS_AIR_IS_THREE_G = "pin_plus_air_is_three_g";
    /**
     * A prefix, not a whole key: the permission name is appended to it, as in can_ask_permission_
     * + android.permission.CAMERA.
     */
    private static final String KEY_CAN_ASK_PERMISSION = "can_ask_permission_";

    private final SharedPreferences mPreferences;

    public PreferencesManager() {
        mPreferences = CoreState.Instance().getContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a
     * following getString sees the new value before it is saved; a failed disk write is not
     * reported.
     */
    public void setKV(String key, String value) {
        if (value == null) {
            mPreferences.edit().remove(key).apply();
        } else {
            mPreferences.edit().putString(key, value).apply();
        }
    }

    private boolean getBoolean(String key) {
        // A missing key gives null, which parses to false; only "true" in any letter case gives
        // true, so "yes" or "1" reads as false.
        return Boolean.parseBoolean(getString(key, null));
    }

    private ConnectionMode getConnectionMode(String key) {
        final String mode = getString(key, null);
        // Nothing stored reads as NOT_SET; a stored name that is not a ConnectionMode constant
        // makes valueOf throw IllegalArgumentException.
        return mode == null ? ConnectionMode.NOT_SET : ConnectionMode.valueOf(mode);
    }

    public void setUserName(String userName) {
        setKV(KEY_USER_NAME, userName);
    }

    public ConnectionMode getPinPlusGmxConnectionMode() {
        return getConnectionMode(KEY_PIN_PLUS_GMX_CONNECTION_MODE);
    }

    public void setPinPlusGmxConnectionMode(ConnectionMode connectionMode) {
        // Stores the constant's name for getConnectionMode to read back; a null mode throws
        // NullPointerException here, so clearing the value takes setKV with null.
        setKV(KEY_PIN_PLUS_GMX_CONNECTION_MODE, connectionMode.name());
    }

    public void setPinPlusGmxBtSmartAddress(String address) {
        setKV(KEY_PIN_PLUS_GMX_BT_SMART_ADDRESS, address);
    }

    public boolean getPinPlusIsPinLiteReader() {
        return getBoolean(KEY_PIN_PLUS_IS_PIN_LITE_READER);
    }

    public boolean getPinPlusIsWubleReader() {
        return getBoolean(KEY_PIN_PLUS_IS_WUBLE_READER);
    }

    public boolean getPinPlusIsPinCSRReader() {
        return getBoolean(KEY_PIN_PLUS_IS_PIN_CSR_READER);
    }

    public ConnectionMode getPinPlusAirConnectionMode() {
        return getConnectionMode(KEY_PIN_PLUS_AIR_CONNECTION_MODE);
    }

    public void setPinPlusAirBtSmartAddress(String address) {
        setKV(KEY_PIN_PLUS_AIR_BT_SMART_ADDRESS, address);
    }

    public boolean getPinPlusAirHasPinPad() {
        return getBoolean(KEY_PIN_PLUS_AIR_HAS_PIN_PAD);
    }

    public boolean isThreeG() {
        return getBoolean(KEY_PIN_PLUS_AIR_IS_THREE_G);
    }

    /**
     * True until setCanAskPermission stores otherwise, since a permission never asked for can be asked.
     */
    public boolean canAskPermission(String permission) {
        // The default "true" makes an unset key read as true; after setCanAskPermission(p, false)
        // the stored "false" reads back as false, for that permission only.
        return Boolean.parseBoolean(getString(KEY_CAN_ASK_PERMISSION + permission, "true"));
    }

    public void setCanAskPermission(String permission, boolean canAsk) {
        setKV(KEY_CAN_ASK_PERMISSION + permission, String.valueOf(canAsk));
    }
}
