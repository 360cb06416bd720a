package com.fenvevo.merchant.helpers;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * VAT rates as percent text in the device's locale. The format is built once and rebuilt by
 * {@link #configChanged()} when the configuration (and so the locale) changes.
 */
public class VatRateHelper {
    private static NumberFormat sPercentFormat;

    public static synchronized void configChanged() {
        sPercentFormat = NumberFormat.getPercentInstance(Locale.getDefault());
        sPercentFormat.setMaximumFractionDigits(2);
    }

    /**
     * @param rate the rate as a fraction (0.19 for 19 %)
     */
    public static synchronized String formatVatRate(double rate) {
        if (sPercentFormat == null) {
            configChanged();
        }
        return sPercentFormat.format(rate);
    }
}
