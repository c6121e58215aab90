/*
 * One method carries both the stage and the failure reason, so implementers branch on status
 * alone.
 */
package com.leo.privacyshare.manager.upload;

/**
 * Hears an avatar upload: status 1 sending, 2 done, -1 failed (cause: the server's reason code, 0
 * when no answer came). Called on the uploading thread.
 */
public interface UploadCallback {
    void onUploadResult(int status, int cause);
}
