/*
 * Handles the Play Store install-referrer broadcast. It stores the value of the second &-separated
 * parameter under "referrer" and tracks an event. For "a=1&b=2" it stores "2". With only one
 * parameter it stores nothing, and a second parameter like "b" or "b=" throws inside the try and
 * is only printed.
 */
package com.leo.privacyshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.PrefsUtil;

public class GooglePlayReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            String referrer = intent.getStringExtra("referrer");
            String[] params = referrer.split("&");
            if (params.length >= 2) {
                try {
                    String[] keyValue = params[1].split("=");
                    String refer = keyValue[1];
                    PrefsUtil.putString("referrer", refer);
                    Analytics.track("web_pz_xbase_refer");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
