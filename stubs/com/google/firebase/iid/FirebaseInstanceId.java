/*
 * Stand-in for Firebase Instance ID (not served here): the push token of this install, made on
 * first use and kept in the app's preferences, so it stays the same until the app data is cleared.
 */
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.leo.privacyshare.App;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = App.getInstance().getSharedPreferences("firebase_iid", 0);
        String token = prefs.getString("token", "");
        // Never null here; Firebase returns null until its token is ready.
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
