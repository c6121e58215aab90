/*
 * Every call ends with exactly one FAILED or DONE on the callback. A null argument or a user
 * mismatch fails at once. Otherwise SENDING comes first, and the request to the xBase API service,
 * made with the shared headers, is awaited with toBlocking().first(). The account is checked again
 * after the answer arrives, so if the user changed meanwhile the result is still DONE but no
 * account info is written.
 */
package com.leo.privacyshare.manager.upload;

import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.param.UploadParam;
import com.leo.privacyshare.account.protocol.AccountManager;

/**
 * Uploads a picture as the signed-in account's avatar. upload() blocks, so callers run it off the
 * main thread; once the server has taken the file, getUserInfo() carries the new avatar URL.
 */
public class AvatarUploadTask {

    public static final int STATUS_SENDING = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_FAILED = -1;

    private final UploadCallback callback;

    public AvatarUploadTask(UploadCallback callback) {
        this.callback = callback;
    }

    /**
     * Sends the file at path for the account userId; fails at once when that account is no longer
     * the signed-in one.
     */
    public void upload(String path, String userId) {
        AccountManager accounts = AccountManager.getInstance();
        if (path == null || userId == null || !userId.equals(accounts.getUserId())) {
            callback.onUploadResult(STATUS_FAILED, 0);
            return;
        }
        callback.onUploadResult(STATUS_SENDING, 0);
        UploadParam param = new UploadParam();
        param.mPath = path;
        OkJson<String> json;
        try {
            json = XbaseRequestClient.Instance.getXBaseApiService()
                    .uploadAvatar(XBaseHeader.Instance.getHeadersMap(), param).toBlocking().first();
        } catch (RuntimeException e) {
            callback.onUploadResult(STATUS_FAILED, 0);
            return;
        }
        if (!json.ok) {
            callback.onUploadResult(STATUS_FAILED, Integer.parseInt(json.reason));
            return;
        }
        if (userId.equals(accounts.getUserId())) {
            accounts.getUserInfo().setAvatar(json.data);
            accounts.saveUserInfo();
        }
        callback.onUploadResult(STATUS_DONE, 0);
    }
}
