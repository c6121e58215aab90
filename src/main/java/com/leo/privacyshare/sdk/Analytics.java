/*
 * Events are written to the log through Logger under the Analytics tag, as the name alone or as
 * "name : label". init only keeps the given context.
 */
package com.leo.privacyshare.sdk;

import android.content.Context;

import com.leo.privacyshare.utils.Logger;

/**
 * The app's event log: each event, with its optional label, goes to the log.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private static Context context;

    private Analytics() {
    }

    public static void init(Context ctx) {
        context = ctx;
    }

    public static void track(String event) {
        track(event, null);
    }

    public static void track(String event, String label) {
        Logger.info(TAG, label == null ? event : event + " : " + label);
    }
}
