/*
 * Single-instance hook for sign-out cleanup; reset hands off to App.cancelNotifications and holds
 * no state of its own.
 */
package com.leo.privacyshare;

/**
 * What the signed-in session leaves on the device outside the account itself: the notifications
 * shown for it (messages, reports). reset() clears them when the account signs out, as a sign-in
 * elsewhere does.
 */
public enum SessionTracker {
    Instance;

    public void reset() {
        App.getInstance().cancelNotifications();
    }
}
