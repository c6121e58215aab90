/*
 * Shows the files of one vault folder chosen by onQuery, read from FileClassifyManager through
 * visibleAssets, or an empty list while locked. Taps either toggle the file in selectList, which
 * the host shares through setUploadAssets, or remember it as chooseAssetBean. showLock re-runs the
 * app lock through LockManager and GestureController, but only for the private album while its
 * files are showing. Every notification casts getActivity() to Callback, so the host activity must
 * implement it.
 */
package com.leo.privacyshare.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.fileclassify.ClassifyItem;
import com.leo.privacyshare.fileclassify.FileClassifyManager;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerRegistry;
import com.leo.privacyshare.ui.activity.GestureAuthFinishCallback;
import com.leo.privacyshare.ui.activity.GestureController;

import java.util.ArrayList;
import java.util.List;

/**
 * The hidden files of one vault folder, to upload. An admin ("extra_is_admin") picks several
 * into the upload list (the host, a Callback, keeps it); anyone else shares the one tapped
 * (action 4). The private album's files show only after the app lock: when the app locked again
 * meanwhile, showLock() hides them (action 5) and asks for the lock; then action 7 when it was
 * unlocked, 6 when not.
 */
public class GridFragment extends AssetGridFragment {

    public interface Callback {
        void onGridActionChanged(int action);

        void onAssetSelected(AssetBean assetBean);

        void onAssetDeselected(AssetBean assetBean);
    }

    /**
     * Last folder name given to onQuery; a null name keeps it, so showLock can re-query the same
     * folder.
     */
    private String classifyName;
    /**
     * Whether the last onQuery hid the files; showLock does not ask again while they are already
     * hidden.
     */
    private boolean locked;
    /**
     * Changed only by displayLock and clearData.
     */
    private boolean privateAlbum;
    /**
     * The file a non-admin tapped last, for the host to read after action 4.
     */
    private AssetBean chooseAssetBean;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        titleBar.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * The list the host collects the picked files in.
     */
    public void setUploadAssets(List<AssetBean> assets) {
        // The host's list is kept, not copied; onItemTapped only reads it, and adding and removing
        // are left to the host's Callback.
        selectList = assets;
    }

    /**
     * Shows the files of folder classifyName (null: the folder shown last); locked keeps them
     * hidden until a later query.
     */
    public void onQuery(boolean locked, String classifyName) {
        if (classifyName != null) {
            this.classifyName = classifyName;
        }
        this.locked = locked;
        // titleBar may be null before onCreateView; the name is still stored for later queries.
        if (titleBar != null) {
            titleBar.setTitle(this.classifyName);
        }
        // A locked query clears the grid instead of leaving the previous files visible; a name
        // with no folder ends up empty through visibleAssets' null check.
        showItems(locked ? new ArrayList<AssetBean>()
                : visibleAssets(FileClassifyManager.getInstance().getClassify(this.classifyName)));
    }

    /**
     * Marks the folder shown as the private album (or not).
     */
    public void displayLock(boolean isPrivate) {
        privateAlbum = isPrivate;
        if (lockView != null) {
            lockView.setVisibility(isPrivate ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isPrivateAlbum() {
        return privateAlbum;
    }

    /**
     * Asks for the app lock again when the private album is shown and the app locked meanwhile.
     */
    public void showLock() {
        LockManager lockManager = (LockManager) ManagerRegistry.getManager("mgr_lock");
        // Returns early when the grid is not on the private album, is already hidden, or the app
        // is not locked. For example, a second call while verification is pending returns here
        // because locked is already true.
        if (!privateAlbum || locked || !lockManager.isLocked()) {
            return;
        }
        // Hides the files before verification starts, using the remembered folder name.
        onQuery(true, null);
        callback().onGridActionChanged(5);
        GestureController.getInstance().verify(getActivity(), new GestureAuthFinishCallback() {
            @Override
            public void onFinish(int type, boolean suc) {
                // On failure the files stay hidden and locked stays true, so showLock won't ask
                // again until an unlocked onQuery clears it.
                if (suc) {
                    onQuery(false, null);
                    callback().onGridActionChanged(7);
                } else {
                    callback().onGridActionChanged(6);
                }
            }
        });
    }

    public AssetBean getChooseAssetBean() {
        return chooseAssetBean;
    }

    @Override
    public void clearData() {
        super.clearData();
        // Also drops the private-album mark, so showLock does nothing after clearing.
        privateAlbum = false;
    }

    @Override
    protected boolean showsChecks() {
        return isAdmin();
    }

    @Override
    protected void onItemTapped(AssetBean asset) {
        if (!isAdmin()) {
            chooseAssetBean = asset;
            callback().onGridActionChanged(4);
            return;
        }
        // Membership uses AssetBean equality. refreshItems then redraws the checks from selectList
        // as the host left it.
        if (selectList.contains(asset)) {
            callback().onAssetDeselected(asset);
        } else {
            callback().onAssetSelected(asset);
        }
        refreshItems();
    }

    private boolean isAdmin() {
        // No arguments means not admin: single tap-to-share mode with no checks shown.
        return getArguments() != null && getArguments().getBoolean("extra_is_admin");
    }

    private Callback callback() {
        return (Callback) getActivity();
    }

    /**
     * A folder's files; "All" leaves out the private album's.
     */
    static List<AssetBean> visibleAssets(ClassifyItem item) {
        List<AssetBean> assets = new ArrayList<>();
        if (item == null) {
            return assets;
        }
        for (AssetBean asset : item.assets) {
            // Keeps every file unless the folder is "All" and the file's classify name is the
            // private album. For example, "All" with 5 files, 2 of them private, gives 3, while
            // the private album's own folder keeps all of its files.
            if (!FileClassifyManager.ALL.equals(item.name) || !FileClassifyManager.PRIVATE_ALBUM.equals(asset.getClassifyName())) {
                assets.add(asset);
            }
        }
        return assets;
    }
}
