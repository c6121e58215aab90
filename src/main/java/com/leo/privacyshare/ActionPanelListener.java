/*
 * Callback contract for queue changes; UploadManager.notifyChanged calls onChange on each
 * registered listener.
 */
package com.leo.privacyshare;

/**
 * Hears that the upload queue changed (a task added, failed, finished or dropped); it is told on
 * the main thread. See UploadManager.
 */
public interface ActionPanelListener {
    void onChange();
}
