/*
 * Stand-in for AdMob (Google Mobile Ads SDK, not served here): initialize is the SDK's start with
 * the app's AdMob id; it only logs it, as no ad service is reached.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
        Log.i("MobileAds", "initialized with " + applicationCode);
    }
}
