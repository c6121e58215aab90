/*
 * Clears per-base session state when a base goes away: first its uploads through UploadManager,
 * then BaseCache if the cache still holds that base.
 */
package com.leo.privacyshare;

import com.leo.privacyshare.base.BaseCache;

/**
 * The work this session still holds for a base: its queued uploads and, when it is the base last
 * opened, its loaded files and downloads. removeBase drops them for a base the user left.
 */
public enum SessionController {
    Instance;

    public void removeBase(String baseId) {
        UploadManager.Instance.onBaseDeleted(baseId);
        // The base has left the user's lists, so getBase finds it only as the base last opened.
        if (BaseCache.getInstance().getBase(baseId) != null) {
            // Resets the whole cache, not only the entries for this base.
            BaseCache.reset();
        }
    }
}
