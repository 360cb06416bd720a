/*
 * Rebuilds a shared DateFormat, with a medium date and a short time, from the locale current at
 * call time and under the class lock; the field stays null until the first call.
 */
package com.fenvevo.merchant.util;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Keeps the date and time format of the device's locale; {@link #configChanged()} rebuilds it when
 * the configuration (and so the locale) changes.
 */
public class TimeUtils {
    private static DateFormat sDateTimeFormat;

    public static synchronized void configChanged() {
        sDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
    }
}
