/*
 * Wraps one private SharedPreferences file behind a lazily made singleton and exposes typed
 * getters and setters under fixed keys. Every setter writes with apply(), so later reads see the
 * change at once while the disk write happens in the background. Notification ids are kept as one
 * comma-joined string. addNotificationId and clearNotification rewrite that string under the
 * instance lock, so two read-modify-write passes cannot interleave. The chat session id is made
 * once per install and reused after that.
 */
package com.leo.privacyshare;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in a preferences file of their own.
 */
public final class AppSettings {

    /**
     * Built from App.getInstance() on the first getInstance call; every later call shares the same
     * preferences handle.
     */
    private static AppSettings instance;

    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two callers arriving first at the same moment cannot each build an
     * instance.
     */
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
        // A stored "12,34" gives {12, 34}. An empty store gives null rather than an empty array,
        // so callers must check for null.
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
        // Synchronized so that two first callers cannot each make and save a different UUID.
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
        // Removing the id first keeps each id stored at most once: adding "7" to "5,7" first
        // leaves "5", then gives "5,7".
        clearNotification(id);
        // Read again after clearNotification, so that saved holds the pruned list and not the one
        // from before.
        String saved = prefs.getString("notification_ids", "");
        prefs.edit().putString("notification_ids", saved.isEmpty() ? id : saved + "," + id).apply();
    }

    /**
     * Forgets a notification's id once it is dealt with.
     */
    public synchronized void clearNotification(String id) {
        StringBuilder kept = new StringBuilder();
        // Splitting "" yields one empty part, which the isEmpty check skips, so clearing an empty
        // store writes "" back.
        for (String saved : prefs.getString("notification_ids", "").split(",")) {
            if (!saved.isEmpty() && !saved.equals(id)) {
                // A separator goes only between kept ids: removing "7" from "5,7,9" gives "5,9".
                kept.append(kept.length() == 0 ? "" : ",").append(saved);
            }
        }
        prefs.edit().putString("notification_ids", kept.toString()).apply();
    }

    /**
     * The country chosen in the settings, as its English name ("" until one is chosen).
     */
    public String getCountry() {
        return prefs.getString("country", "");
    }

    /**
     * The chosen country's ISO 3166 alpha-2 code, e.g. "DE" ("" until one is chosen).
     */
    public String getCountryCode() {
        return prefs.getString("country_code", "");
    }

    public void setCountry(String name, String code) {
        // Name and code go in one edit, so a reader never sees one of them updated without the
        // other.
        prefs.edit().putString("country", name).putString("country_code", code).apply();
    }

    /**
     * How the signed-in account signed in: 0 email, 1 Facebook, 2 Twitter (-1 never).
     */
    public int getLoginType() {
        // The default -1 means no sign-in has been recorded yet.
        return prefs.getInt("login_type", -1);
    }

    public void setLoginType(int type) {
        prefs.edit().putInt("login_type", type).apply();
    }

    /**
     * The login type of a Facebook (1) or Twitter (2) sign-in.
     */
    public void setSnsLoginType(int type) {
        // Writes the same key as setLoginType; only the method name differs.
        setLoginType(type);
    }

    /**
     * Whether the user has turned on the device-admin file protection.
     */
    public void setDeviceProtect(boolean on) {
        prefs.edit().putBoolean("device_protect", on).apply();
    }

    /**
     * The email last used to log in, offered again on the login screen.
     */
    public void saveAccount(String email) {
        prefs.edit().putString("saved_account", email).apply();
    }

    public String getSavedAccount() {
        return prefs.getString("saved_account", "");
    }

    /**
     * The bases shown behind the login guide, as a JSON array (see BaseJsonParser); "" for none.
     */
    public String getBasesJson() {
        return prefs.getString("bases_json", "");
    }

    /**
     * The rate-us invite: handled once the user answered it; how many times it was shown and how
     * many likes/saves were counted for it, both for the app version recorded (0 none yet).
     */
    public boolean isInviteHandled() {
        return prefs.getBoolean("invite_handled", false);
    }

    public void setInviteHandled(boolean handled) {
        prefs.edit().putBoolean("invite_handled", handled).apply();
    }

    public int getInviteCount() {
        return prefs.getInt("invite_count", 0);
    }

    public void setInviteCount(int count) {
        prefs.edit().putInt("invite_count", count).apply();
    }

    public int getLikeCount() {
        return prefs.getInt("invite_like_count", 0);
    }

    public void setLikeCount(int count) {
        prefs.edit().putInt("invite_like_count", count).apply();
    }

    public int getRecordedVersion() {
        return prefs.getInt("invite_version", 0);
    }

    public void setRecordedVersion(int versionCode) {
        prefs.edit().putInt("invite_version", versionCode).apply();
    }

    /**
     * Whether the vault offers to move hidden files it found with no folder into the private
     * album (on unless turned off).
     */
    public boolean isMoveTipEnabled() {
        // Defaults to true when the key was never written.
        return prefs.getBoolean("move_tip_enabled", true);
    }

    /**
     * The folders videos were last saved to; "" when none was kept.
     */
    public String getLastSavedPath() {
        return prefs.getString("last_saved_path", "");
    }

    public String getSecondSavedPath() {
        return prefs.getString("second_saved_path", "");
    }
}
