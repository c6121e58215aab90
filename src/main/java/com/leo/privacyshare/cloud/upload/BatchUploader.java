/*
 * Turns a list of assets into started UploadTasks, one per file still on disk, and answers the
 * caller at once without waiting for any upload to finish. Both entry points share queue; they
 * differ only in how the caller is answered and whether the files count as gallery or vault files.
 */
package com.leo.privacyshare.cloud.upload;

import com.leo.privacyshare.base.BaseCache;
import com.leo.privacyshare.core.upload.UploadTask;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.ui.activity.ActionCallbacks;
import com.leo.privacyshare.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads several files into a base at once: one UploadTask each, queued in BaseCache and
 * started. The caller hears once they are handed over; how each upload goes shows in the upload
 * queue (UploadManager, UploadActivity).
 */
public enum BatchUploader {
    Instance;

    public interface BatchUploadListener {
        void onComplete();
    }

    /**
     * fromLocal: the files come from the phone's gallery (else from the vault).
     */
    public void upload(List<AssetBean> assets, String baseId, BatchUploadListener listener, boolean fromLocal) {
        queue(assets, baseId, fromLocal);
        // Called even when no file was queued, so this caller cannot tell a skipped file from a
        // queued one.
        listener.onComplete();
    }

    /**
     * Vault files. onUploadSucc when every file was handed over, onUploadError when one was
     * gone; then onRequestFinished.
     */
    public void upload(List<AssetBean> assets, String baseId, ActionCallbacks callbacks) {
        // Compared with the list's size, so a missing file makes the counts differ; e.g. 3 assets
        // with one deleted queues 2 and reports onUploadError, while those 2 still upload.
        if (queue(assets, baseId, false) == assets.size()) {
            callbacks.onUploadSucc();
        } else {
            callbacks.onUploadError();
        }
        callbacks.onRequestFinished();
    }

    /**
     * Returns how many uploads were queued (a file no longer there is skipped).
     */
    private int queue(List<AssetBean> assets, String baseId, boolean fromLocal) {
        int queued = 0;
        // Iterating a copy means an edit to assets while the loop runs cannot throw
        // ConcurrentModificationException.
        for (AssetBean asset : new ArrayList<>(assets)) {
            File file = new File(asset.getPath());
            // A path that is gone or names a directory is skipped and not counted.
            if (!file.isFile()) {
                continue;
            }
            UploadTask task = new UploadTask();
            task.setType(asset.getType());
            if (asset.getType() == AssetBean.TYPE_VIDEO) {
                task.setDuration(FileUtil.getDuration(asset.getPath()));
            }
            task.setPath(asset.getPath());
            task.setFromLocal(fromLocal);
            task.setBaseId(baseId);
            // Set here so start takes this length as the first total instead of reading the file
            // again.
            task.setSize(file.length());
            // Added to the cache before start, so the task is already in the upload queue when
            // start notifies UploadManager.
            BaseCache.Instance.addTask(task);
            task.start();
            queued++;
        }
        return queued;
    }
}
