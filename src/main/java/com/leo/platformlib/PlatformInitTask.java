/*
 * Applies an AdMob app id taken from a settings map. It acts only when the map holds a non-empty
 * "admob" entry that differs from Constants.admobKey. In that case it records the new key and
 * initializes MobileAds with the application context. A repeated run with the same key does
 * nothing, so the SDK is initialized once per distinct key.
 */
package com.leo.platformlib;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;
import com.leo.platformlib.config.Constants;
import com.leo.platformlib.tools.Debug;

import java.util.Map;

class PlatformInitTask implements Runnable {
    final LeoAdPlatform platform;
    final Map settings;

    PlatformInitTask(LeoAdPlatform platform, Map expectedSettings) {
        this.platform = platform;
        this.settings = expectedSettings;
    }

    @Override
    public void run() {
        if (settings.containsKey("admob")) {
            String admobToken = (String)settings.get("admob");
            if (!TextUtils.isEmpty(admobToken) && !Constants.admobKey.equals(admobToken)) {
                Constants.admobKey = admobToken;
                Context context = LeoAdPlatform.context.getApplicationContext();
                MobileAds.initialize(context, admobToken);
                Debug.d("AD_LOG_PL", "init admob sdk with key = " + admobToken);
            }
        }

    }
}
