/*
 * Shows a short toast of a string resource with the App instance as context, so no Activity is
 * needed.
 */
package com.leo.privacyshare.utils;

import android.widget.Toast;

import com.leo.privacyshare.App;

/**
 * Short toasts from anywhere in the app.
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    public static void show(int resId) {
        Toast.makeText(App.getInstance(), resId, Toast.LENGTH_SHORT).show();
    }
}
