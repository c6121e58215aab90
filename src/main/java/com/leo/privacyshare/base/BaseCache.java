package com.leo.privacyshare.base;

/**
 * The signed-in user's bases and their contents, as the xBase server last answered.
 */
public enum BaseCache {
    Instance;

    public static BaseCache getInstance() {
        return Instance;
    }

    public void refresh() {
    }
}
