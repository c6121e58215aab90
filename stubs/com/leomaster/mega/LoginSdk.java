/*
 * Stand-in for the maker's social sign-in SDK set-up (not served here): it keeps the context and
 * key the app hands it; MegaSdk answers sign-ins from them.
 */
package com.leomaster.mega;

import android.content.Context;

public final class LoginSdk {

    static Context context;
    static String appKey;

    private LoginSdk() {
    }

    public static void init(Context ctx, String key, int mode) {
        context = ctx.getApplicationContext();
        appKey = key;
    }
}
