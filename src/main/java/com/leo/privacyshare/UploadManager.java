/*
 * Reads the upload list from BaseCache on every call instead of keeping its own copy, and holds a
 * set of listeners. Listeners hear of a change only when notifyChanged is called; onBaseDeleted
 * does not call it. Because listeners sit in a copy-on-write set, one can add or remove itself
 * during onChange without disturbing the loop.
 */
package com.leo.privacyshare;

import com.leo.privacyshare.base.BaseCache;
import com.leo.privacyshare.core.upload.UploadTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The upload queue as the base screens show it: the uploads not yet done (pending, running or
 * failed, kept in BaseCache), whether one failed, and the listeners told of every change on the
 * main thread. A deleted base's uploads are dropped.
 */
public enum UploadManager {
    Instance;

    /**
     * Each add or remove copies the set, and iteration walks a snapshot. A listener added twice is
     * held only once.
     */
    private final CopyOnWriteArraySet<ActionPanelListener> listeners = new CopyOnWriteArraySet<>();

    public List<UploadTask> getUploads() {
        return BaseCache.Instance.loadUploads();
    }

    public boolean hasFailed() {
        // Stops at the first failed task; an empty list gives false.
        for (UploadTask task : getUploads()) {
            if (task.isFailed()) {
                return true;
            }
        }
        return false;
    }

    public void addListener(ActionPanelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ActionPanelListener listener) {
        listeners.remove(listener);
    }

    /**
     * Stops and forgets the uploads into the base, which no longer exists.
     */
    public void onBaseDeleted(String baseId) {
        for (UploadTask task : getUploads()) {
            // getBaseId() must be non-null for every queued task, since equals is called on it.
            if (task.getBaseId().equals(baseId)) {
                // Each matching task is cancelled first and then removed from BaseCache.
                task.cancel();
                BaseCache.Instance.remove(task);
            }
        }
    }

    /**
     * Tells the listeners that the queue changed.
     */
    public void notifyChanged() {
        // Called from a background thread, the loop is posted to the main thread; called on the
        // main thread, it runs before this method returns.
        AsyncExecutor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (ActionPanelListener listener : listeners) {
                    listener.onChange();
                }
            }
        });
    }
}
