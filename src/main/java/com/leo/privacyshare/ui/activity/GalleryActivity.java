/*
 * Hosts a GalleryFragment and a GridFragment for one base in two containers, and currentMode
 * tracks which one is visible. The fragments report back through the Callback methods. Selections
 * fill uploadAssets and update the upload button, grid state changes switch to grid mode, and grid
 * actions either share an asset or set lockSuspended. The upload button sends a single chosen
 * asset to ShareActivity or hands several to BatchUploader. A QueryMarker event asking for the
 * vault runs gesture verification and, on success, opens the grid in private mode.
 */
package com.leo.privacyshare.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.QueryMarker;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.cloud.upload.BatchUploader;
import com.leo.privacyshare.fragment.GalleryFragment;
import com.leo.privacyshare.fragment.GridFragment;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.CountFormatter;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends BaseFragmentActivity implements GalleryFragment.Callback, GridFragment.Callback {
    private final String TAG = GalleryActivity.class.getSimpleName();

    private GalleryFragment galleryFragment;
    private GridFragment gridFragment;
    private FrameLayout galleryContainer;
    private FrameLayout gridContainer;
    private Button uploadButton;
    /**
     * Read from the intent; the upload button is shown on entering grid mode, or after grid action
     * 7, only when this is true.
     */
    private boolean isAdmin = false;
    /**
     * Assets picked for upload, kept free of duplicates by onAssetSelected. Its size drives the
     * button text and the choice between a single share and a batch upload.
     */
    private List<AssetBean> uploadAssets = new ArrayList<>();
    private int currentMode = ViewMode.MODE_GALLERY;

    private boolean isPrivate = false;
    private String baseId;
    private Subscription loadSubscription;

    /**
     * Set and cleared by grid actions; while it is true, switching to grid mode leaves the upload
     * button as it is.
     */
    private boolean lockSuspended = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        galleryContainer = (FrameLayout) findViewById(R.id.gallery_view);
        gridContainer = (FrameLayout) findViewById(R.id.fm_classifygrid_view);
        baseId = getIntent().getStringExtra("base_id");
        isAdmin = getIntent().getBooleanExtra("extra_admin", false);
        isPrivate = getIntent().getBooleanExtra("isPrivate", false);
        uploadButton = (Button) findViewById(R.id.upload_btn);
        // Fields start null for each new activity instance, so fresh fragments are built here. The
        // gallery gets isPrivate, and the grid gets isAdmin and uploadAssets.
        if (galleryFragment == null) {
            galleryFragment = new GalleryFragment();
            Bundle args = new Bundle();
            args.putBoolean("isPrivate", isPrivate);
            galleryFragment.setArguments(args);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.gallery_view, galleryFragment);
        transaction.commit();

        if (gridFragment == null) {
            gridFragment = new GridFragment();
            Bundle args = new Bundle();
            args.putBoolean("extra_is_admin", isAdmin);
            gridFragment.setArguments(args);
            gridFragment.setUploadAssets(uploadAssets);
        }
        FragmentTransaction transaction1 = getSupportFragmentManager().beginTransaction();
        transaction1.replace(R.id.fm_classifygrid_view, gridFragment);
        transaction1.commit();

        if (galleryFragment != null) {
            galleryFragment.setGridFragment(gridFragment);
        }

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.track("shrP_finish");
                // Without a connection only a toast is shown, and the selection stays as it is.
                if (!NetworkUtil.isConnected()) {
                    Toast.makeText(getApplicationContext(), R.string.no_net_toupload, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Exactly one asset goes to ShareActivity through shareAsset. Any other count,
                // zero included, goes to BatchUploader with this base id.
                if (uploadAssets.size() == 1) {
                    shareAsset(uploadAssets.get(0));
                } else {

                    Analytics.track("upl_toast_shw", CountFormatter.format(uploadAssets.size()));
                    BatchUploader.Instance.upload(uploadAssets, baseId, new ActionCallbacks() {
                        @Override
                        public void onDeleteCallback(boolean b) {

                        }

                        @Override
                        public void onCancelCallback() {

                        }

                        @Override
                        public void onUploadSucc() {
                            // Opens a new gallery for the same base and admin flag. isPrivate is
                            // not passed, so the new screen starts out non-private.
                            Intent intent = new Intent(GalleryActivity.this, GalleryActivity.class);
                            intent.putExtra("base_id", baseId);
                            intent.putExtra("extra_admin", isAdmin);
                            startActivity(intent);
                        }

                        @Override
                        public void onUploadError() {
                            Toast.makeText(GalleryActivity.this, "Upload failed", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onRequestFinished() {
                                ToastUtil.show(R.string.share_finish);
                        }


                        @Override
                        public void onAuthFailed(boolean defrost) {

                        }
                    });
                }
            }
        });
        // Starts at a count of 0; onAssetSelected and onAssetDeselected rewrite it with the list
        // size.
        uploadButton.setText(getString(R.string.upload_btn_text, "0"));
        // The subscription runs on the io scheduler and delivers on the main thread, so the
        // handler may change views directly.
        loadSubscription = RxBus.getInstance().observe(QueryMarker.class)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<QueryMarker>() {
                    @Override
                    public void call(QueryMarker queryMarker) {
                        Logger.info(TAG, "loadSubscription : queryMarker=" + queryMarker);
                        // Markers whose vaultFilter() is false are only logged.
                        if (queryMarker.vaultFilter()) {
                            GestureController.getInstance().verify(GalleryActivity.this, new GestureAuthFinishCallback() {
                                @Override
                                public void onFinish(int type, boolean suc) {
                                    Logger.info(TAG, "GestureController onFinish:" + suc);
                                    // On success the grid reopens in private mode. currentMode is
                                    // set directly rather than through switchMode, so the upload
                                    // button stays hidden even for admins.
                                    if (suc) {
                                        isPrivate = true;
                                        gridFragment.onQuery(false, null);
                                        gridFragment.displayLock(isPrivate);
                                        galleryContainer.setVisibility(View.GONE);
                                        gridContainer.setVisibility(View.VISIBLE);
                                        currentMode = ViewMode.MODE_GRID;
                                        uploadButton.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the subscription keeps later QueryMarker events from reaching this destroyed
        // activity.
        RxBus.getInstance().unsubscribeAll(loadSubscription);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning to the screen while the private album grid is showing puts the lock back up.
        if (gridContainer.getVisibility() == View.VISIBLE
                && gridFragment.isPrivateAlbum()) {
            gridFragment.showLock();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The state value is ignored; any change shows the grid.
     */
    @Override
    public void onGridStateChanged(int state) {
        switchMode(ViewMode.MODE_GRID);
    }

    private void switchMode(int mode) {
        switch (mode) {
            case ViewMode.MODE_GALLERY:
                gridContainer.setVisibility(View.GONE);
                galleryContainer.setVisibility(View.VISIBLE);
                currentMode = ViewMode.MODE_GALLERY;
                // Leaving the grid clears its data. The upload button is hidden only when nothing
                // is selected, so a pending selection keeps it visible.
                gridFragment.clearData();
                if (uploadAssets.size() == 0) {
                    uploadButton.setVisibility(View.GONE);
                }
                break;
            case ViewMode.MODE_GRID:
                gridContainer.setVisibility(View.VISIBLE);
                galleryContainer.setVisibility(View.GONE);
                currentMode = ViewMode.MODE_GRID;
                // Otherwise the button keeps whatever visibility it already had.
                if (isAdmin && !lockSuspended) {
                    uploadButton.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onGridActionChanged(int action) {
        // Action 4 shares the grid's chosen asset, 5 sets lockSuspended and 6 clears it. Action 7
        // clears it and, for admins, shows the button in either mode. Other values do nothing.
        switch (action) {
            case 4:
                shareAsset(gridFragment.getChooseAssetBean());
                break;
            case 5:
                lockSuspended = true;
                break;
            case 6:
                lockSuspended = false;
                break;
            case 7:
                lockSuspended = false;
                if (isAdmin) {
                    uploadButton.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onAssetSelected(AssetBean assetBean) {
        // contains() compares with equals, so picking the same asset twice leaves the count at 1.
        if (!uploadAssets.contains(assetBean)) {
            uploadAssets.add(assetBean);
            uploadButton.setText(getString(R.string.upload_btn_text, String.valueOf(uploadAssets.size())));
            uploadButton.setEnabled(true);
            uploadButton.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void onAssetDeselected(AssetBean assetBean) {
        if (uploadAssets.contains(assetBean)) {
            uploadAssets.remove(assetBean);
            // At zero the button is disabled but stays visible with a count of 0.
            if (uploadAssets.size() == 0) {
                uploadButton.setEnabled(false);
            }
            uploadButton.setText(getString(R.string.upload_btn_text, String.valueOf(uploadAssets.size())));
        }
    }

    private void shareAsset(AssetBean assetBean) {
        Intent intent = new Intent(GalleryActivity.this, ShareActivity.class);
        // The image check runs first, so any path FileUtil treats as an image gets 3. Otherwise
        // ".leotmi" and ".xtmi" get 0 and the rest get 1, e.g. "a.xtmi" gives 0.
        if (FileUtil.isImage(assetBean.getPath())) {
            assetBean.setShareFrom(3);
        } else if (assetBean.getPath().endsWith(".leotmi") || assetBean.getPath().endsWith(".xtmi")) {
            assetBean.setShareFrom(0);
        } else {
            assetBean.setShareFrom(1);
        }
        // setShareFrom above changes the caller's bean before it is put in the intent, so
        // ShareActivity receives the chosen value.
        intent.putExtra("share_activity_assetbean", assetBean);
        intent.putExtra("extra_base_id", baseId);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // In grid mode, back returns to the gallery instead of leaving the activity.
        if (currentMode == ViewMode.MODE_GALLERY) {
            super.onBackPressed();
        } else {
            switchMode(ViewMode.MODE_GALLERY);
        }
    }

    /**
     * Plain int constants for currentMode. values() returns a copy, so callers cannot change the
     * stored modes.
     */
    static final class ViewMode {
        public static final int MODE_GALLERY = 1;
        public static final int MODE_GRID = 2;

        private static final int[] modes = new int[]{
                MODE_GALLERY, MODE_GRID
        };

        public static int[] values() {
            return modes.clone();
        }

        protected ViewMode() {
        }
    }
}
