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

    /**
     * This install's chat session id, made on first use. Another device signed in to the same
     * account writes its own one at the account's session node.
     */
    public synchronized String getSessionId() {
        String id = prefs.getString("session_id", "");
        if (id.isEmpty()) {
            id = java.util.UUID.randomUUID().toString();
            prefs.edit().putString("session_id", id).apply();
        }
        return id;
    }

    /**
     * Keeps a shown notification's id (a chat's group id) for App.cancelNotifications.
     */
    public synchronized void addNotificationId(String id) {
        clearNotification(id);
        String saved = prefs.getString("notification_ids", "");
        prefs.edit().putString("notification_ids", saved.isEmpty() ? id : saved + "," + id).apply();
    }

    /**
     * Forgets a notification's id once it is dealt with.
     */
    public synchronized void clearNotification(String id) {
        StringBuilder kept = new StringBuilder();
        for (String saved : prefs.getString("notification_ids", "").split(",")) {
            if (!saved.isEmpty() && !saved.equals(id)) {
                kept.append(kept.length() == 0 ? "" : ",").append(saved);
            }
        }
        prefs.edit().putString("notification_ids", kept.toString()).apply();
    }
}
