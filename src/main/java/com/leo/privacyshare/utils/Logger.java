/*
 * Thin wrappers over android.util.Log, one per level from verbose (log) to error (e), each taking
 * a tag and a message.
 */
package com.leo.privacyshare.utils;

import android.util.Log;

/**
 * The app's log, one method a level.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
