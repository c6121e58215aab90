/*
 * Logs the frame that noticed missing data and sends it as an analytics event.
 */
package com.leo.privacyshare.utils;

import com.leo.privacyshare.sdk.Analytics;

/**
 * Notes that a screen found an item it needed missing (not loaded yet, or gone): logs where it
 * happened and counts it in analytics.
 */
public final class MissingDataReporter {

    private static final String TAG = "MissingData";

    private MissingDataReporter() {
    }

    public static void report() {
        // Index 0 is report() itself, so index 1 is the caller; "unknown" covers a stack with no
        // caller frame.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String where = stack.length > 1 ? stack[1].toString() : "unknown";
        Logger.warn(TAG, "missing data at " + where);
        Analytics.track("missing_data", where);
    }
}
