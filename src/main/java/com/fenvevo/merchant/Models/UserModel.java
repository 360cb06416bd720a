/*
 * Reads the merchant's chosen reader and support phone number straight from CoreState's user
 * preferences on every call, so a value stored there is seen at once.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.readerlib.model.ReaderType;

import toothpick.InjectConstructor;

/**
 * The logged-in merchant's account data, read from {@link PreferencesManager}.
 */
@InjectConstructor
public class UserModel {

    /**
     * @return the card reader the merchant chose, or null when none is chosen
     */
    public ReaderType getSelectedReaderType() {
        final String readerType = CoreState.Instance().getUserPreferences()
                .getString(PreferencesManager.KEY_SELECTED_READER_TYPE, null);
        // The stored text is an enum constant's name; text that matches no ReaderType constant
        // makes valueOf throw IllegalArgumentException.
        return readerType == null ? null : ReaderType.valueOf(readerType);
    }

    public String getSupportPhoneNumber() {
        return CoreState.Instance().getUserPreferences()
                .getString(PreferencesManager.KEY_SUPPORT_PHONE_NUMBER, null);
    }
}
