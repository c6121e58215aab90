/*
 * Stand-in for the maker's ad platform library's log helper: writes to the Android log.
 */
package com.leo.platformlib.tools;

import android.util.Log;

public class Debug {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
