/*
 * Builds an Environment from the backend base URL system property, read again on each call, and
 * derives the EMV, dashboard and POS URLs as subpaths of it.
 */
package com.fenvevo.merchant.util;

import com.fenvevo.merchant.CoreState;

/**
 * Backend environments. Every URL hangs off one base URL read from the system property
 * {@value #BACKEND_URL_PROPERTY} (default {@value #DEFAULT_BACKEND_URL}, the backend stand-in).
 */
public class EnvironmentUtil {
    public static final String BACKEND_URL_PROPERTY = "fenvevo.backend.url";
    public static final String DEFAULT_BACKEND_URL = "http://127.0.0.1:8090/";

    public static CoreState.Environment getEnvironment(String name) {
        String baseUrl = System.getProperty(BACKEND_URL_PROPERTY, DEFAULT_BACKEND_URL);
        // Adds a missing trailing slash, so "emv/" and the other suffixes append as a new path
        // segment.
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        // The last argument is true only when the base starts with lowercase "https:".
        return new CoreState.Environment(name, baseUrl, baseUrl + "emv/", baseUrl + "dashboard/",
                baseUrl + "pos/", baseUrl.startsWith("https:"));
    }
}
