/*
 * Turns a count into a short label: below 1000 as is, then thousands or millions cut to one
 * decimal, not rounded, with a ".0" dropped.
 */
package com.leo.privacyshare.utils;

import com.leo.privacyshare.App;

/**
 * Counts as shown on screen: 999, 1.2K, 3.4M.
 */
public final class CountFormatter {

    private CountFormatter() {
    }

    public static String format(long count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        if (count < 1000000) {
            // count / 100 is in tenths of a thousand: 1999 gives 19, so "1.9K"; 999999 gives
            // "999.9K"; 1000 gives "1K".
            return shorten(count / 100, "K");
        }
        return shorten(count / 100000, "M");
    }

    private static String shorten(long tenths, String unit) {
        long whole = tenths / 10;
        long fraction = tenths % 10;
        return fraction == 0 ? whole + unit : whole + "." + fraction + unit;
    }

    public static int getScreenWidth() {
        return App.getInstance().getResources().getDisplayMetrics().widthPixels;
    }
}
