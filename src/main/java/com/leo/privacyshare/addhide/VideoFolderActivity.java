/*
 * Supplies AlbumListActivity with video albums from LocalPrivacyManager, each labelled as its name
 * plus the count FolderBean reports, e.g. "Movies (3)". The incoming "classify_name" extra is
 * forwarded to the grid, null when absent, and the base class attaches the album itself.
 */
package com.leo.privacyshare.addhide;

import android.content.Intent;

import com.leo.basesecret.R;
import com.leo.privacyshare.data.model.FolderBean;
import com.leo.privacyshare.manager.LocalPrivacyManager;

import java.util.List;

/**
 * The phone's video albums to hide videos from. A tapped album opens in VideoGridActivity
 * ("data": the album, "classify_name": the vault folder this screen was given, or none to choose
 * one there); a finished hide closes this screen as well.
 */
public class VideoFolderActivity extends AlbumListActivity<FolderBean> {

    @Override
    protected int getTitleRes() {
        return R.string.add_menu_hide_videos;
    }

    @Override
    protected List<FolderBean> loadAlbums() {
        // Passes the application context, which stays valid if the screen closes while the
        // background load is still running.
        return LocalPrivacyManager.getVideoFolders(getApplicationContext());
    }

    @Override
    protected String getLabel(FolderBean album) {
        return album.getName() + " (" + album.getCount() + ")";
    }

    @Override
    protected Intent openAlbum(FolderBean album) {
        return new Intent(this, VideoGridActivity.class)
                .putExtra("classify_name", getIntent().getStringExtra("classify_name"));
    }
}
