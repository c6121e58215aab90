/*
 * Customizes ImageFolderActivity through two hooks: the title string, and the Intent opened when
 * an album is tapped.
 */
package com.leo.privacyshare.Settings;

import android.content.Intent;

import com.leo.basesecret.R;
import com.leo.privacyshare.addhide.ImageFolderActivity;
import com.leo.privacyshare.data.model.ImageFolder;

/**
 * The first step of choosing an avatar: the phone's photo albums. A tapped album opens in
 * ChoosePhotoIconActivity (extra "data"); the photo picked there comes back as this screen's
 * result ("id": its MediaStore id, "uri").
 */
public class ChoosePhotoIconFolderActivity extends ImageFolderActivity {

    @Override
    protected int getTitleRes() {
        return R.string.choose_album;
    }

    @Override
    protected Intent openAlbum(ImageFolder album) {
        // The album argument is not read here, and the Intent leaves this method with no extras.
        return new Intent(this, ChoosePhotoIconActivity.class);
    }
}
