/*
 * Supplies the image-folder details to the generic album list. Folders come from
 * LocalPrivacyManager.getImageFolders, and each one shows its name, its image count and a cover
 * URI built from its first image. A tap goes to the hosting activity, which must implement
 * PhotoAlbumListener.
 */
package com.leo.privacyshare.fragment;

import android.content.Context;
import android.os.Bundle;

import com.leo.privacyshare.data.model.ImageFolder;
import com.leo.privacyshare.manager.LocalPrivacyManager;

import java.util.List;

/**
 * The phone's photo albums; a tap tells the host (a PhotoAlbumListener) which one.
 */
public class LocalPhotoFragment extends AlbumListFragment<ImageFolder> {

    /**
     * The host activity must implement this, or the cast in onAlbumTapped throws
     * ClassCastException. albumId receives the tapped list position.
     */
    public interface PhotoAlbumListener {
        void onAlbumSelected(int albumId, Bundle bundle);
    }

    @Override
    protected List<ImageFolder> loadAlbums(Context context) {
        return LocalPrivacyManager.getImageFolders(context);
    }

    @Override
    protected String nameOf(ImageFolder album) {
        return album.getName();
    }

    @Override
    protected int countOf(ImageFolder album) {
        // The count is the size of the folder's image list, so it always matches the images it
        // holds.
        return album.getImages().size();
    }

    @Override
    protected String coverOf(ImageFolder album) {
        return "thumbnailimage://" + album.getImages().get(0).getId();
    }

    @Override
    protected void onAlbumTapped(int position, Bundle bundle) {
        ((PhotoAlbumListener) getActivity()).onAlbumSelected(position, bundle);
    }
}
