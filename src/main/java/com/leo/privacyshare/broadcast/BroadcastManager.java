/*
 * Registers one receiver for ACTION_DAEMON_WAKE on the application context, which restarts
 * DaemonService on each broadcast, and can remove it again.
 */
package com.leo.privacyshare.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.leo.daemon.services.DaemonService;
import com.leo.privacyshare.App;

/**
 * The app's broadcast receivers: the keep-alive daemon's wake alarm starts the daemon again.
 */
public final class BroadcastManager {

    public static final String ACTION_DAEMON_WAKE = "com.leo.xbase.daemon.wake";

    private static BroadcastReceiver wakeReceiver;

    private BroadcastManager() {
    }

    public static synchronized void init() {
        // Registration happens once; repeated init calls return early until release clears the
        // field.
        if (wakeReceiver != null) {
            return;
        }
        wakeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.startService(new Intent(context, DaemonService.class));
            }
        };
        // The receiver is not exported, so broadcasts from other apps can't reach it.
        App.getInstance().registerReceiver(wakeReceiver, new IntentFilter(ACTION_DAEMON_WAKE), Context.RECEIVER_NOT_EXPORTED);
    }

    public static synchronized void release() {
        if (wakeReceiver != null) {
            App.getInstance().unregisterReceiver(wakeReceiver);
            // Cleared so a later init registers afresh.
            wakeReceiver = null;
        }
    }
}
