/*
 * Level-filtered logging helpers that take their tag from the call stack instead of from the
 * caller. Each call checks LogConfig's level first, so a filtered message never builds a tag. tag
 * reads the class of the frame that the configured index selects.
 */
package com.fenvevo.android.logging;

/**
 * Writes to android.util.Log at or above {@link LogConfig}'s level, tagged with the calling class.
 */
public final class Log {

    private Log() {
    }

    public static void i(String message) {
        if (LogConfig.isLoggable(android.util.Log.INFO)) {
            android.util.Log.i(tag(), message);
        }
    }

    public static void e(String message) {
        if (LogConfig.isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(tag(), message);
        }
    }

    public static void e(String message, Throwable throwable) {
        if (LogConfig.isLoggable(android.util.Log.ERROR)) {
            android.util.Log.e(tag(), message, throwable);
        }
    }

    // frames: [0] tag, [1] the Log method, [2] its caller; the configured index picks one
    private static String tag() {
        // A new Throwable captures the stack at this point, with tag itself at index 0.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // Clamped so a short stack gives its last frame instead of an index error.
        int index = Math.min(LogConfig.getStackTraceElementIndex(), stack.length - 1);
        String className = stack[index].getClassName();
        if (LogConfig.isDeobfuscateMode()) {
            return className;
        }
        // Example: a.b.Foo gives Foo; a name without dots is kept whole.
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
