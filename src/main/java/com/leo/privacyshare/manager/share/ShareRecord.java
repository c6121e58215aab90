/*
 * A plain data holder filled through its two setters; nothing here checks the path or the time.
 */
package com.leo.privacyshare.manager.share;

/**
 * One vault file shared out: its path and when it was shared.
 */
public class ShareRecord {

    private String assetPath;
    private long shareTime;

    public void setAssetPath(String assetPath) {
        this.assetPath = assetPath;
    }

    public void setShareTime(long shareTime) {
        this.shareTime = shareTime;
    }
}
