/*
 * Supplies AlbumListActivity with photo albums from LocalPrivacyManager, each listed as its name
 * plus its image count, e.g. "Camera (12)". The "classify_name" extra this screen was started with
 * is copied onto the grid intent, as null when it was absent.
 */
package com.leo.privacyshare.addhide;

import android.content.Intent;

import com.leo.basesecret.R;
import com.leo.privacyshare.data.model.ImageFolder;
import com.leo.privacyshare.manager.LocalPrivacyManager;

import java.util.List;

/**
 * The phone's photo albums to hide photos from. A tapped album opens in ImageGridActivity
 * ("data": the album, "classify_name": the vault folder this screen was given, or none to choose
 * one there); a finished hide closes this screen as well.
 */
public class ImageFolderActivity extends AlbumListActivity<ImageFolder> {

    @Override
    protected int getTitleRes() {
        return R.string.add_menu_hide_photos;
    }

    @Override
    protected List<ImageFolder> loadAlbums() {
        return LocalPrivacyManager.getImageFolders(getApplicationContext());
    }

    @Override
    protected String getLabel(ImageFolder album) {
        // The count is the size of the album's loaded image list, not a stored total.
        return album.getName() + " (" + album.getImages().size() + ")";
    }

    @Override
    protected Intent openAlbum(ImageFolder album) {
        return new Intent(this, ImageGridActivity.class)
                .putExtra("classify_name", getIntent().getStringExtra("classify_name"));
    }
}
