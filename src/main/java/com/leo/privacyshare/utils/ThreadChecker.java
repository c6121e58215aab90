/*
 * Fails fast when code meant for the main thread runs elsewhere.
 */
package com.leo.privacyshare.utils;

import android.os.Looper;

/**
 * Guards for code that must run on a given thread.
 */
public final class ThreadChecker {

    private ThreadChecker() {
    }

    /**
     * Throws IllegalStateException with the message when called off the main thread.
     */
    public static void assertMainThread(String message) {
        // A thread without a Looper has myLooper() null, so it fails too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }
}
