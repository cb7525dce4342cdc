/*
 * Turns a millisecond count into a clock-style string, formatted with Locale.US so the digits stay
 * ASCII.
 */
package com.velraren.android;

import java.util.Locale;

/**
 * Formats playback times.
 */
public class TimeUtils {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; 0 gives "0:00".
     */
    public static String formatTime(int millis) {
        // Integer division drops part seconds, e.g. 3725999 gives 3725 s, which prints "1:02:05";
        // 59999 gives "0:59".
        int seconds = millis / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
