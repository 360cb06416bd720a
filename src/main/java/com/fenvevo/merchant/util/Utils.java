/*
 * logout removes only the stored access token through setKV; the user name and the reader settings
 * are kept.
 */
package com.fenvevo.merchant.util;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.managers.PreferencesManager;

public class Utils {

    /**
     * Drops the stored session, so the next backend call has to log in again.
     */
    public static void logout() {
        CoreState.Instance().getUserPreferences().setKV(PreferencesManager.KEY_ACCESS_TOKEN, null);
    }
}
