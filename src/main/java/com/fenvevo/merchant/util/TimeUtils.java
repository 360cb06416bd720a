package com.fenvevo.merchant.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time text in the device's locale. The format is built once and rebuilt by
 * {@link #configChanged()} when the configuration (and so the locale) changes.
 */
public class TimeUtils {
    private static DateFormat sDateTimeFormat;

    public static synchronized void configChanged() {
        sDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
    }

    public static synchronized String formatDateTime(Date date) {
        if (sDateTimeFormat == null) {
            configChanged();
        }
        return sDateTimeFormat.format(date);
    }
}
