/*
 * Loads a phone video folder's videos on a background thread and shows them on the UI thread,
 * keeping UploadPhotoFragment's toggle selection.
 */
package com.leo.privacyshare.fragment;

import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.data.model.FolderBean;
import com.leo.privacyshare.manager.LocalPrivacyManager;

import java.util.List;

/**
 * Picks videos of one of the phone's video albums (read off the main thread) into the shared
 * selection list.
 */
public class UploadVideoFragment extends UploadPhotoFragment {

    /**
     * The folder most recently requested; a finished background load is compared with it by
     * identity.
     */
    private FolderBean album;

    public void updateVideoItemsData(final FolderBean album, int startX, int startY) {
        this.album = album;
        // The zoom starts at once; the grid fills in when the query returns.
        zoomInFrom(startX, startY);
        AsyncExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<AssetBean> videos = LocalPrivacyManager.getVideos(album);
                AsyncExecutor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drops a result that arrives after another folder was requested or after
                        // clearData nulled album. For example, tapping folder A and then B shows
                        // only B's videos, even if A's query finishes last.
                        if (UploadVideoFragment.this.album == album) {
                            showItems(videos);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void clearData() {
        // Cleared so that a load still running for the old folder is discarded when it returns.
        album = null;
        super.clearData();
    }
}
