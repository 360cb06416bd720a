/*
 * Holds the process-wide logging settings that Log reads on every call. The fields are volatile,
 * so a setting changed on one thread applies to the next log call on any other thread. Everything
 * is static and no instance is ever made. By default every level is written, tags use simple
 * names, and the calling class is taken from frame 2.
 */
package com.fenvevo.android.logging;

/**
 * Settings shared by every {@link Log} call: the lowest level written, whether names are
 * deobfuscated, and which stack frame names the calling class.
 */
public final class LogConfig {

    /**
     * Where the calling class sits in the stack trace {@link Log} takes.
     */
    public enum StackTraceElementIndex {
        /**
         * Frame 2 is the caller of a Log method, as the frame list in Log shows.
         */
        ON_DEVICE(2);

        /**
         * Read through getStackTraceElementIndex; Log clamps it to the stack length.
         */
        final int index;

        StackTraceElementIndex(int index) {
            this.index = index;
        }
    }

    /**
     * VERBOSE is Android's lowest level, so every message passes until the level is raised.
     */
    private static volatile int sLogLevel = android.util.Log.VERBOSE;
    private static volatile boolean sDeobfuscateMode;
    private static volatile StackTraceElementIndex sStackTraceElementIndex = StackTraceElementIndex.ON_DEVICE;

    private LogConfig() {
    }

    /**
     * @param level one of VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT; anything else leaves the level as it is
     */
    public static void setLogLevel(String level) {
        // Matching is exact and case-sensitive, so "info" leaves the level unchanged.
        switch (level) {
            case "VERBOSE":
                sLogLevel = android.util.Log.VERBOSE;
                break;
            case "DEBUG":
                sLogLevel = android.util.Log.DEBUG;
                break;
            case "INFO":
                sLogLevel = android.util.Log.INFO;
                break;
            case "WARN":
                sLogLevel = android.util.Log.WARN;
                break;
            case "ERROR":
                sLogLevel = android.util.Log.ERROR;
                break;
            case "ASSERT":
                sLogLevel = android.util.Log.ASSERT;
                break;
            default:
                break;
        }
    }

    /**
     * When off, tags keep the caller's simple class name; when on, the full class name, which is
     * what a mapping file is searched by.
     */
    public static void setDeobfuscateMode(boolean deobfuscateMode) {
        sDeobfuscateMode = deobfuscateMode;
    }

    public static void setStackTraceElementIndex(StackTraceElementIndex index) {
        sStackTraceElementIndex = index;
    }

    static boolean isLoggable(int level) {
        // Android's levels rise with severity: with the level at WARN, ERROR passes and INFO does
        // not.
        return level >= sLogLevel;
    }

    static boolean isDeobfuscateMode() {
        return sDeobfuscateMode;
    }

    static int getStackTraceElementIndex() {
        return sStackTraceElementIndex.index;
    }
}
