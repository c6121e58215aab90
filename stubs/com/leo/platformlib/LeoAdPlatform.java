/*
 * Stand-in for the maker's ad platform library (com.leo.platformlib, not served): keeps the app's
 * context and, set up with its settings (ad network -> key), runs the app's PlatformInitTask,
 * which starts the ad networks named there. No ad service is reached.
 */
package com.leo.platformlib;

import android.content.Context;

import java.util.Map;

public class LeoAdPlatform {

    public static Context context;

    private static LeoAdPlatform instance;

    public static synchronized void init(Context ctx, Map<String, String> settings) {
        context = ctx.getApplicationContext();
        if (instance == null) {
            instance = new LeoAdPlatform();
        }
        new PlatformInitTask(instance, settings).run();
    }
}
