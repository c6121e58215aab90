/*
 * Lets the user pick photos and videos from the phone's gallery and upload them to the base given
 * by the "base_id" extra. Two ViewPager tabs list the photo and video albums. Picking an album
 * calls back into this activity, which hides the list and shows an overlay UploadPhotoFragment or
 * UploadVideoFragment filled with that album. Both overlays share the activity's selectedAssets
 * list and report changes through SelectionListener, which keeps the upload button's count
 * current. One selected item goes on to ShareActivity, while several go to BatchUploader. Either
 * path ends with a QueryMarker on RxBus, which this activity observes in order to finish.
 * pageState records which layout is showing, so back first leaves an album.
 */
package com.leo.privacyshare.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.QueryMarker;
import com.leo.privacyshare.SelectionListener;
import com.leo.privacyshare.basedetail.SlidingTabLayout;
import com.leo.privacyshare.cloud.upload.BatchUploader;
import com.leo.privacyshare.fragment.LocalPhotoFragment;
import com.leo.privacyshare.fragment.LocalVideoFragment;
import com.leo.privacyshare.fragment.UploadPhotoFragment;
import com.leo.privacyshare.fragment.UploadVideoFragment;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.CountFormatter;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtil;
import com.leo.privacyshare.widget.CommonTitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机图库
 */
public class SystemGalleryActivity extends FragmentActivity implements SelectionListener,
        LocalPhotoFragment.PhotoAlbumListener, LocalVideoFragment.VideoAlbumListener {

    private CommonTitleBar titleBar;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Tab titles, indexed in step with fragments: 0 is photos, 1 is videos.
     */
    private String[] titles = {"Photo", "Video"};
    private FrameLayout photoLayout;
    private FrameLayout videoLayout;
    /**
     * Album list container; it is hidden whenever an upload overlay is shown.
     */
    private View listLayout;

    private Button uploadButton;

    private LocalPhotoFragment photoFragment;
    private LocalVideoFragment videoFragment;
    private UploadPhotoFragment uploadPhotoFragment;
    private UploadVideoFragment uploadVideoFragment;

    private Fragment[] fragments;

    String baseId;
    /**
     * Read from "extra_admin"; it lets the upload button appear as soon as an album is opened,
     * before anything is selected.
     */
    private boolean isAdmin;

    /**
     * Current layout, one of the PageState values; switchPage updates it and onBackPressed
     * branches on it.
     */
    private int pageState = PageState.NONE;
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_gallery);
        baseId = getIntent().getStringExtra("base_id");
        isAdmin = getIntent().getBooleanExtra("extra_admin", false);
        titleBar = (CommonTitleBar) findViewById(R.id.title_bar);
        tabLayout = (SlidingTabLayout) findViewById(R.id.navig_tab);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        photoLayout = (FrameLayout) findViewById(R.id.photo_layout);
        videoLayout = (FrameLayout) findViewById(R.id.video_layout);
        listLayout = findViewById(R.id.list_layout);
        uploadButton = (Button) findViewById(R.id.upload_btn);
        titleBar.setTitle(R.string.choose_system_gallery);

        photoFragment = new LocalPhotoFragment();
        videoFragment = new LocalVideoFragment();
        // The order here sets the tab order and must match titles.
        fragments = new Fragment[]{photoFragment, videoFragment};

        // pagerAdapter and selectedAssets are field initializers, so they already exist here even
        // though they are declared further down.
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);

        // The count starts at "0"; onSelectionAdded and onSelectionRemoved rewrite it afterwards.
        uploadButton.setText(getString(R.string.upload_btn_text, "0"));
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.isConnected()) {
                    // 无网络
                    ToastUtil.show(R.string.no_net_toupload);
                } else {
                    uploadSelected();
                }
            }
        });
        // Each overlay gets the base id and admin flag as arguments and the same selectedAssets
        // list, so selections made in either album add to one shared set.
        if (uploadPhotoFragment == null) {
            uploadPhotoFragment = new UploadPhotoFragment();
            Bundle args = new Bundle();
            args.putString("base_id", baseId);
            args.putBoolean("isAdmin", isAdmin);
            uploadPhotoFragment.setArguments(args);
            uploadPhotoFragment.setSelectList(selectedAssets);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.photo_layout, uploadPhotoFragment).commit();
        if (uploadVideoFragment == null) {
            uploadVideoFragment = new UploadVideoFragment();
            Bundle args = new Bundle();
            args.putString("base_id", baseId);
            args.putBoolean("isAdmin", isAdmin);
            uploadVideoFragment.setArguments(args);
            uploadVideoFragment.setSelectList(selectedAssets);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.video_layout, uploadVideoFragment).commit();

        // observeOn(mainThread) makes finish() run on the UI thread even when the marker is posted
        // from an upload callback; the marker comes from ShareActivity's upload or from
        // UploadCompleteListener.
        subscription = RxBus.getInstance().observe(QueryMarker.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                finish();
            }
        });
    }

    /**
     * A single selected item opens the description screen; several are uploaded as one batch.
     */
    private void uploadSelected() {
        // Example: with one photo picked, ShareActivity opens with that asset and the local flag
        // set to true; with three picked, all of them go to BatchUploader without a description.
        if (selectedAssets.size() == 1) {
            AssetBean asset = selectedAssets.get(0);
            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("share_activity_assetbean", asset);
            intent.putExtra("extra_base_id", baseId);
            intent.putExtra("extra_share_isfromlocal", true);
            startActivity(intent);
        } else {
            // Logs the selection size as formatted by CountFormatter before the batch starts.
            Analytics.track("upl_toast_shw", CountFormatter.format(selectedAssets.size()));
            BatchUploader.Instance.upload(selectedAssets, baseId, new UploadCompleteListener(this), true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands the QueryMarker subscription back to RxBus so the finish callback is not left
        // behind after the activity is gone.
        RxBus.getInstance().unsubscribeAll(subscription);
    }

    private FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    };

    /**
     * The only store of selected assets, shared by reference with both upload fragments and read
     * for the button count and uploadSelected.
     */
    List<AssetBean> selectedAssets = new ArrayList<>();

    @Override
    public void onAlbumSelected(int albumId, Bundle bundle) {
        // The layout is switched before the fragment gets its album data; the "position" from the
        // bundle picks the album in the photo list, and startX and startY go along with it.
        switchPage(PageState.PHOTO);
        uploadPhotoFragment.updateClassifyItemsData(
                photoFragment.getAlbum(bundle.getInt("position")), bundle.getInt("startX"),
                bundle.getInt("startY"));

    }

    @Override
    public void onVideoAlbumSelected(int albumId, Bundle bundle) {
        // Same as onAlbumSelected, but for the video overlay and the video album list.
        switchPage(PageState.VIDEO);
        uploadVideoFragment.updateVideoItemsData(videoFragment.getAlbum(bundle.getInt("position")), bundle.getInt("startX"),
                bundle.getInt("startY"));

    }

    /**
     * Switch page to the desired index.
     *
     * @param state specified state
     */
    private void switchPage(int state) {
        switch (state) {
            case PageState.NONE:
                listLayout.setVisibility(View.VISIBLE);
                photoLayout.setVisibility(View.GONE);
                videoLayout.setVisibility(View.GONE);
                if (pageState == PageState.PHOTO) {
                    // pageState still holds the previous state here, so only the overlay being
                    // closed is cleared; pageState is overwritten only at the end of this case.
                    uploadPhotoFragment.clearData();
                }
                if (pageState == PageState.VIDEO) {
                    uploadVideoFragment.clearData();
                }
                // The button is hidden only when nothing is selected, so picks made inside an
                // album stay uploadable from the list view.
                if (selectedAssets.size() == 0) {
                    uploadButton.setVisibility(View.GONE);
                }
                pageState = PageState.NONE;
                break;
            case PageState.PHOTO:
                listLayout.setVisibility(View.GONE);
                photoLayout.setVisibility(View.VISIBLE);
                videoLayout.setVisibility(View.GONE);
                if (isAdmin) {
                    // Non-admins see the button only after making a selection, through
                    // onSelectionAdded.
                    uploadButton.setVisibility(View.VISIBLE);
                }
                pageState = PageState.PHOTO;
                break;
            case PageState.VIDEO:
                listLayout.setVisibility(View.GONE);
                photoLayout.setVisibility(View.GONE);
                videoLayout.setVisibility(View.VISIBLE);
                if (isAdmin) {
                    uploadButton.setVisibility(View.VISIBLE);
                }
                pageState = PageState.VIDEO;
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        switch (pageState) {
            case PageState.NONE:
                super.onBackPressed();
                break;
            case PageState.PHOTO:
            case PageState.VIDEO:
                // Inside an album, back returns to the album list instead of closing the activity.
                switchPage(PageState.NONE);
                break;
            default:
                super.onBackPressed();
        }
    }

    @Override
    public void onSelectionAdded() {
        // Example: after a third pick the button is enabled, visible and shows the count "3".
        uploadButton.setEnabled(true);
        uploadButton.setVisibility(View.VISIBLE);
        uploadButton.setText(getString(R.string.upload_btn_text, String.valueOf(selectedAssets.size())));
    }

    @Override
    public void onSelectionRemoved() {
        uploadButton.setText(getString(R.string.upload_btn_text, String.valueOf(selectedAssets.size())));
        if (selectedAssets.size() == 0) {
            // At zero the button stays visible but is disabled; it is hidden only by
            // switchPage(NONE).
            uploadButton.setEnabled(false);
        }
    }

    static final class PageState {
        /**
         * The values 1, 2 and 3 only need to be distinct; the switch statements compare against
         * these constants.
         */
        public static final int NONE = 1;
        public static final int PHOTO = 2;
        public static final int VIDEO = 3;

        private static final int[] STATES = {NONE, PHOTO, VIDEO};

        public static int[] copyStates() {
            // Returns a copy, so callers cannot change the shared STATES array.
            return STATES.clone();
        }

        protected PageState() {
        }
    }

    /**
     * Static nested class, called back by BatchUploader when a batch finishes.
     */
    static final class UploadCompleteListener implements BatchUploader.BatchUploadListener {
        final SystemGalleryActivity activity;

        UploadCompleteListener(SystemGalleryActivity systemgalleryactivity) {
            activity = systemgalleryactivity;
        }

        @Override
        public final void onComplete() {
            // Posting the marker makes this activity's own subscription finish it, along with any
            // other QueryMarker subscriber such as a waiting list.
            RxBus.getInstance().post(new QueryMarker());
        }
    }
}
