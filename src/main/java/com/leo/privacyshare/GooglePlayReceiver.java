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
            String[] split = referrer.split("&");
            if (split.length >= 2) {
                try {
                    String[] split2 = split[1].split("=");
                    String refer = split2[1];
                    PrefsUtil.putString2("referrer", refer);
                    Analytics.track("web_pz_xbase_refer");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
