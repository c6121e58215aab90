/*
 * Stand-in for the maker's social sign-in SDK (not served here). Facebook and Twitter sign-in are
 * not rebuilt: login answers the listener, on the main thread, with an account made from the
 * sign-in type and this device's id.
 */
package com.leomaster.mega;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.UUID;

public final class SnsManager {

    public enum SnsType {
        LEO_MEGA_SNS_TYPE_FACEBOOK,
        LEO_MEGA_SNS_TYPE_TWITTER
    }

    public interface SnsListener {
        void onSuccess(SnsAccount account);

        void onError(SnsAccount account, SnsException error);

        void onCancel();
    }

    private volatile SnsListener listener;

    SnsManager() {
    }

    public void setListener(SnsListener listener) {
        this.listener = listener;
    }

    public void login(final SnsType type) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SnsListener target = listener;
                if (target == null) {
                    return;
                }
                Context context = LoginSdk.context;
                String device = context == null ? null
                        : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (device == null) {
                    target.onError(new SnsAccount(type, "", null), new SnsException("no device id"));
                    return;
                }
                String network = type == SnsType.LEO_MEGA_SNS_TYPE_FACEBOOK ? "Facebook" : "Twitter";
                SnsAccount.User user = new SnsAccount.User(network.toLowerCase() + "-" + device, network + " user " + device.substring(0, Math.min(4, device.length())), "");
                target.onSuccess(new SnsAccount(type, UUID.randomUUID().toString(), user));
            }
        });
    }
}
