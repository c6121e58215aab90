package com.leo.privacyshare.fragment;

import android.content.Context;
import android.os.Bundle;

import com.leo.privacyshare.data.model.FolderBean;
import com.leo.privacyshare.manager.LocalPrivacyManager;

import java.util.List;

/**
 * The phone's video albums; a tap tells the host (a VideoAlbumListener) which one.
 */
public class LocalVideoFragment extends AlbumListFragment<FolderBean> {

    /**
     * The host activity must implement this, or the cast in onAlbumTapped throws
     * ClassCastException. albumId receives the tapped list position.
     */
    public interface VideoAlbumListener {
        void onVideoAlbumSelected(int albumId, Bundle bundle);
    }

    @Override
    protected List<FolderBean> loadAlbums(Context context) {
        return LocalPrivacyManager.getVideoFolders(context);
    }

    @Override
    protected String nameOf(FolderBean album) {
        return album.getName();
    }

    @Override
    protected int countOf(FolderBean album) {
        // The count is read from the bean itself, not from a list of items.
        return album.getCount();
    }

    @Override
    protected String coverOf(FolderBean album) {
        return "thumbnail://" + album.getCoverId();
    }

    @Override
    protected void onAlbumTapped(int position, Bundle bundle) {
        ((VideoAlbumListener) getActivity()).onVideoAlbumSelected(position, bundle);
    }
}
