/*
 * type is the LockManager lock type that verify read when the check began.
 */
package com.leo.privacyshare.ui.activity;

/**
 * Hears the end of a GestureController check: the lock type and whether the user got through.
 */
public interface GestureAuthFinishCallback {
    void onFinish(int type, boolean success);
}
