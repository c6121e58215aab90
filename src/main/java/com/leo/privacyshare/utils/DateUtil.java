/*
 * Formats timestamps and lengths for display; formatTime uses isSameDay to choose between a short
 * and a full pattern.
 */
package com.leo.privacyshare.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times and durations as shown on screen.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * A time of today as "HH:mm", of another day as "yyyy-MM-dd HH:mm".
     */
    public static String formatTime(long time) {
        // The day check and the formatter both use the default time zone; a new SimpleDateFormat
        // is built per call because it is not thread-safe.
        String pattern = isSameDay(time, System.currentTimeMillis()) ? "HH:mm" : "yyyy-MM-dd HH:mm";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * A length in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatDuration(long millis) {
        // Negative lengths count as 0; 3725000 ms is 3725 s, shown "1:02:05", and 65000 ms is
        // "1:05".
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Year and day of year in the default calendar must both match, so 00:01 and 23:59 of one date
     * count as the same day.
     */
    public static boolean isSameDay(long first, long second) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(first);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
