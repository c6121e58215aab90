/*
 * A screen implementing this gets every outcome of a multi-file action through one object.
 */
package com.leo.privacyshare.ui.activity;

/**
 * What an action on several files reports: a delete or a cancel done, an upload handed over or
 * not, the request finished, or the user not allowed to act.
 */
public interface ActionCallbacks {
    void onDeleteCallback(boolean success);

    void onCancelCallback();

    void onUploadSucc();

    void onUploadError();

    void onRequestFinished();

    void onAuthFailed(boolean defrost);
}
