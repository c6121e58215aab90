package com.leo.privacyshare;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in a preferences file of their own.
 */
public final class AppSettings {

    private static AppSettings instance;

    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings(App.getInstance());
        }
        return instance;
    }

    /**
     * Ids of the notifications the app has shown and not yet cleared.
     */
    public int[] getNotificationIds() {
        String saved = prefs.getString("notification_ids", "");
        if (saved.isEmpty()) {
            return null;
        }
        String[] parts = saved.split(",");
        int[] ids = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ids[i] = Integer.parseInt(parts[i]);
        }
        return ids;
    }
}
