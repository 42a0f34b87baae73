/*
 * Turns milliseconds into m:ss, or h:mm:ss from one hour on.
 */
package com.mivorio.dev842139.app1074899;

import java.util.Locale;

/**
 * Formats a time in milliseconds as the player shows it: 65000 gives "1:05", 3725000 gives
 * "1:02:05". A negative time counts as 0.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int millis) {
        // Integer division truncates: 59999 gives 59 seconds and "0:59". Locale.US keeps the
        // digits ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
