/*
 * A case-insensitive substring test using Locale.ROOT, so the device language never changes the
 * result; null arguments throw.
 */
package com.fenvevo.merchant.util;

import java.util.Locale;

public class StringUtils {

    /**
     * @return true when text holds search, letter case aside
     */
    public static boolean containsIgnoreCase(String text, String search) {
        return text.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
    }
}
