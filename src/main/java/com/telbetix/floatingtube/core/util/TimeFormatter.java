/*
 * Splits a non-negative millisecond count into hours, minutes and seconds with integer division,
 * and adds the hour field only when it is not zero.
 */
package com.telbetix.floatingtube.core.util;

import java.util.Locale;

/**
 * Formats a time in milliseconds for the player's time labels: h:mm:ss from one hour on,
 * otherwise mm:ss. Negative times show as 00:00.
 */
public class TimeFormatter {

    public static String format(long millis) {
        // Sub-second remainders are dropped. For example, 3725000 gives 3725 seconds, which is 5
        // s, 2 min and 1 h, so the result is "1:02:05"; 59999 gives "00:59".
        long totalSeconds = Math.max(millis, 0) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
