/*
 * Runs a foreground service and schedules a repeating wake broadcast. Each start enters the
 * foreground with an empty Notification and, on API 18 and later, starts InnerService. It then
 * registers an inexact RTC_WAKEUP alarm that sends BroadcastManager.ACTION_DAEMON_WAKE.
 * START_STICKY asks the system to recreate the service after it is killed.
 */
package com.leo.daemon.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.leo.privacyshare.broadcast.BroadcastManager;

public class DaemonService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Notification notification = new Notification();
        // 让该service前台运行
        startForeground(-5121, notification);

        // android 4.3 以上启动 InnerService
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Intent innerIntent = new Intent(this, InnerService.class);
            startService(innerIntent);
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent();
        alarmIntent.setAction(BroadcastManager.ACTION_DAEMON_WAKE);
        int requestCode = 5121;
        // A fixed request code combined with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each
        // start replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The first trigger is now and the interval is 60000 ms (one minute). Inexact alarms may
        // be batched and shifted by the system.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000, pendingIntent);

        return START_STICKY;
    }

    public static class InnerService extends Service {

        @Override
        public void onCreate() {
            super.onCreate();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Uses the same foreground id as DaemonService, then immediately asks to stop.
            Notification notification = new Notification();
            startForeground(-5121, notification);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Binding is not supported; only startService is used.
            throw new UnsupportedOperationException("onBind 未实现");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

    }
}
