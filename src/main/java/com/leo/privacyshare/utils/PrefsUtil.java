/*
 * Static wrappers around the default SharedPreferences, opened once when the class loads, from the
 * App instance, so App must exist before first use. Every write calls commit, which writes
 * synchronously and blocks the caller; reads return a fixed default for a missing key.
 */
package com.leo.privacyshare.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.leo.privacyshare.App;

import java.util.Set;

public final class PrefsUtil {

    private static SharedPreferences prefs ;

    static {
        prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }


    public static void putString(String key, String value) {
        // Each put opens and commits its own editor, so writing several values takes several
        // separate commits.
        prefs.edit().putString(key, value).commit();
    }

    public static void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public static void putStringSet(String key, Set<String> set) {
        prefs.edit().putStringSet(key, set).commit();
    }

    public static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public static String getString(String key) {
        // A missing string reads as "", never null.
        return prefs.getString(key,"");
    }

    public static long getLong(String key) {
        return prefs.getLong(key,0);
    }

    public static long getLongWithDefault(String key, long defaultValue) {
        return prefs.getLong(key,defaultValue);
    }

    public static int getInt(String key) {
        return prefs.getInt(key,0);
    }

    public static int getIntOrOne(String key) {
        // Same lookup as getInt, but a missing key reads as 1.
        return prefs.getInt(key,1);
    }

    public static boolean getBoolean(String key) {
        return prefs.getBoolean(key,false);
    }

    public static Set<String> getStringSet(String key) {
        // A missing set reads as null, so callers must check for it.
        return prefs.getStringSet(key,null);
    }

    public static void remove(String key) {
        prefs.edit().remove(key).commit();
    }
}
