/*
 * Formats playback positions for display; minutes are not capped, so 3725000 ms gives 62:05.
 */
package app.download;

import java.util.Locale;

/**
 * Playback times as text
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param ms a time in milliseconds
     * @return the time as "m:ss", for example 83000 gives "1:23"
     */
    public static String format(int ms) {
        // Integer division drops the leftover milliseconds.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
