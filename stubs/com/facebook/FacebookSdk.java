/*
 * Stand-in for the Facebook SDK's entry point (it needs Facebook): it only records that the app
 * initialised it, so that the share stand-ins know the SDK was set up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        // Only stores this; the SDK also reads manifest settings.
        applicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }
}
