/*
 * A process-wide flag map that is safe for concurrent setting and reading; a later setFeature
 * overwrites the earlier value.
 */
package com.fenvevo.merchant.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Feature flags by name, kept for the life of the process. A flag never set is off.
 */
public class FeatureUtils {
    private static final Map<String, Boolean> sFeatures = new ConcurrentHashMap<>();

    public static void setFeature(String name, boolean enabled) {
        sFeatures.put(name, enabled);
    }

    public static boolean isFeatureEnabled(String name) {
        // A missing flag gives null, which Boolean.TRUE.equals maps to false.
        return Boolean.TRUE.equals(sFeatures.get(name));
    }
}
