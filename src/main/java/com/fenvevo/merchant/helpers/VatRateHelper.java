/*
 * Rebuilds a shared percent NumberFormat from the locale current at call time, under the class
 * lock.
 */
package com.fenvevo.merchant.helpers;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Keeps the percent format of the device's locale for VAT rates; {@link #configChanged()} rebuilds
 * it when the configuration (and so the locale) changes.
 */
public class VatRateHelper {
    private static NumberFormat sPercentFormat;

    public static synchronized void configChanged() {
        sPercentFormat = NumberFormat.getPercentInstance(Locale.getDefault());
        // Percent formats multiply by 100, so 0.075 shows as 7.5% in an English locale, and
        // 0.12345 is cut to 12.35%.
        sPercentFormat.setMaximumFractionDigits(2);
    }
}
