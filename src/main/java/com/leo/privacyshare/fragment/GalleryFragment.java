/*
 * Lists the vault's hidden-file folders for the upload-from-vault screen. It rebuilds
 * FileClassifyManager's folders from a fresh LocalPrivacyManager fetch, then drops the private
 * album unless the arguments flag a private base. Counts and covers come from
 * GridFragment.visibleAssets, so the "All" folder never counts or shows private-album files. A tap
 * hands the folder name to the GridFragment that setGridFragment must have supplied beforehand.
 * The private album is queried locked and a QueryMarker is posted without telling the host; any
 * other folder clears the lock mark and reports its position to the host Callback.
 */
package com.leo.privacyshare.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.QueryMarker;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.fileclassify.ClassifyItem;
import com.leo.privacyshare.fileclassify.FileClassifyManager;
import com.leo.privacyshare.manager.LocalPrivacyManager;
import com.leo.privacyshare.manager.ManagerRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * The vault's folders, to upload from; the private album is offered only for a private base
 * ("isPrivate"). A tap shows the folder in the grid fragment and tells the host (a Callback);
 * the private album's files stay hidden until the host has checked the app lock (QueryMarker
 * with the vault filter).
 */
public class GalleryFragment extends AlbumListFragment<ClassifyItem> {

    public interface Callback {
        void onGridStateChanged(int state);
    }

    /**
     * Set by the host before any tap; onAlbumTapped uses it without a null check.
     */
    private GridFragment gridFragment;

    public void setGridFragment(GridFragment gridFragment) {
        this.gridFragment = gridFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        titleBar.setVisibility(View.VISIBLE);
        titleBar.setTitle(R.string.upload_from_vault);
        return view;
    }

    @Override
    protected List<ClassifyItem> loadAlbums(Context context) {
        final FileClassifyManager folders = FileClassifyManager.getInstance();
        // Reset before fetching so folders from an earlier load are not carried over. fetchAssets
        // calls its listener on this same thread before returning, so buildFolders has finished
        // before getClassifyItems is read below.
        folders.reset();
        ((LocalPrivacyManager) ManagerRegistry.getManager("mgr_local_privacy")).fetchAssets(new LocalPrivacyManager.FetchListener() {
            @Override
            public void onFetchDone(List<AssetBean> assets) {
                folders.buildFolders(assets);
            }
        }, true);
        // Missing arguments count as not private, so the private album is left out.
        boolean privateBase = getArguments() != null && getArguments().getBoolean("isPrivate");
        List<ClassifyItem> shown = new ArrayList<>();
        // Iterates a copy of the manager's list; the filtered result is a new list the base class
        // keeps as albums.
        for (ClassifyItem item : new ArrayList<>(folders.getClassifyItems())) {
            if (privateBase || !FileClassifyManager.PRIVATE_ALBUM.equals(item.name)) {
                shown.add(item);
            }
        }
        return shown;
    }

    @Override
    protected String nameOf(ClassifyItem album) {
        return album.name;
    }

    @Override
    protected int countOf(ClassifyItem album) {
        return GridFragment.visibleAssets(album).size();
    }

    @Override
    protected String coverOf(ClassifyItem album) {
        List<AssetBean> assets = GridFragment.visibleAssets(album);
        // The private album never gets a thumbnail, even when it has files; an empty folder also
        // gives null.
        return assets.isEmpty() || FileClassifyManager.PRIVATE_ALBUM.equals(album.name) ? null
                : AssetGridFragment.uriOf(assets.get(0));
    }

    @Override
    protected void onAlbumTapped(int position, Bundle bundle) {
        ClassifyItem album = albums.get(position);
        // The private album opens locked: the grid shows an empty list under its name until a
        // later onQuery(false, ...), and QueryMarker(true) asks the host to check the lock. The
        // host Callback is not told of this tap.
        if (FileClassifyManager.PRIVATE_ALBUM.equals(album.name)) {
            gridFragment.onQuery(true, album.name);
            RxBus.getInstance().post(new QueryMarker(true));
            return;
        }
        // displayLock(false) marks the grid as not showing the private album, so its showLock()
        // does nothing for this folder.
        gridFragment.onQuery(false, album.name);
        gridFragment.displayLock(false);
        ((Callback) getActivity()).onGridStateChanged(position);
    }
}
