package com.leo.privacyshare.Settings;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.leo.imageloader.AppSettings;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadListener;
import com.leo.imageloader.core.ImageSize;
import com.leo.basesecret.R;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.addhide.PhotoHolder;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.data.model.ImageFolder;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.ui.activity.GridSpacingDecoration;
import com.leo.privacyshare.utils.AppUtil;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.CustomRecyclerView;
import com.leo.privacyshare.widget.dialog.EditDialog;
import com.leo.privacyshare.widget.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for choose photo
 */
public class ChoosePhotoIconActivity extends BaseActivity implements PhotoHolder.Listener {

    public static final String TAG = ChoosePhotoIconActivity.class.getSimpleName();
    private GridLayoutManager layoutManager;
    CustomRecyclerView recyclerView;
    private GalleryAdapter photoAdapter;
    /**
     * Set only from the "data" extra. A null value selects the background gallery load.
     */
    ImageFolder album;
    int position;
    /**
     * onItemClick indexes this list. The adapter holds a copy of the same elements, so a grid
     * position and an index here refer to the same photo.
     */
    private List<AssetBean> photos = new ArrayList<AssetBean>();
    private AppSettings thumbnailOptions;
    private ImageLoader imageLoader;
    private ProgressDialog progressDialog;
    private EditDialog optionDialog;
    private ImageView loadingView;
    private CommonTitleBar titleBar;
    /**
     * posX and posY come from the intent extras of the same names and default to 0.
     */
    int posX = 0;
    int posY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_icon);

        // The grid has three columns. The spacing decoration below is given the same span count,
        // so the gaps line up with the columns.
        layoutManager = new GridLayoutManager(this, 3);
        recyclerView = (CustomRecyclerView) findViewById(R.id.image_gallery_image);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // image cache size
        recyclerView.setItemViewCacheSize(8);
        // With no item animator, rows change without animation.
        recyclerView.setItemAnimator(null);
        // 3dp is converted to pixels for the current screen density.
        int spacingInPixels = AppUtil.dpToPx(this, 3.0F);
        recyclerView.addItemDecoration(new GridSpacingDecoration(3, spacingInPixels, true));

        titleBar = (CommonTitleBar) findViewById(R.id.layout_title_bar);
        loadingView = (ImageView) findViewById(R.id.pb_loading_pic);

        Intent intent = getIntent();
        // getExtras() must be non-null here, so the activity has to be started with extras even
        // when no album is passed.
        album = (ImageFolder) intent.getExtras().get("data");
        if (album == null) {
            // The "pos" extra is read only when no album was passed.
            position = intent.getIntExtra("pos", 0);
        }

        if (album != null) {
            photos = album.getImages();
            titleBar.setTitle(album.getName());
        }
        // This must run before any adapter binds rows, because onBindViewHolder uses imageLoader.
        initManagers();

        posX = intent.getIntExtra("posX", 0);
        posY = intent.getIntExtra("posY", 0);
        if (album == null) {
            // The loading view stays visible and the grid stays hidden until message 25 arrives.
            loadingView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            AsyncExecutor.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // photos is replaced on the background thread. The main thread reads it only
                    // after message 25 is delivered.
                    photos = AlbumManager.loadPhotoFromGalleryAll(
                            ChoosePhotoIconActivity.this, null);
                    // onDestroy nulls handler, so a load that finishes after destroy posts nothing.
                    Handler target = handler;
                    if (target != null) {
                        target.sendEmptyMessage(25);
                    }
                }
            });

        } else {
            loadingView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // With an album, the adapter is built right away because nothing needs to load.
            photoAdapter = new GalleryAdapter(this);
            photoAdapter.setItems(photos);
            recyclerView.setAdapter(photoAdapter);
            ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
            va.setDuration(400L);
            va.setInterpolator(new LinearInterpolator());
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float progress = (float) animation.getAnimatedValue();
                }
            });
            va.start();
        }
    }

    /**
     * The handler is created while the activity object is constructed, so it is bound to the main
     * thread's Looper and handleMessage runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 25:
                    loadingView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // In the gallery-load path album is null, so photos keeps the list loaded by
                    // the background thread.
                    if (album != null) {
                        photos = album.getImages();
                        titleBar.setTitle(album.getName());
                    }
                    photoAdapter = new GalleryAdapter(ChoosePhotoIconActivity.this);
                    // setItems copies photos into the new adapter before it is attached, so the
                    // grid shows the full list when it first lays out.
                    photoAdapter.setItems(photos);
                    recyclerView.setAdapter(photoAdapter);
                    break;
            }
        }
    };

    /**
     * Initialize image loading related management classes
     */
    private void initManagers() {
        // Runs from onCreate and again from every GalleryAdapter constructor, so both fields are
        // set again each time an adapter is built.
        thumbnailOptions = ImageOptions.createCenterCropOptions();
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removing pending messages and nulling the field together stop a late message 25 from
            // touching views after destroy.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (imageLoader != null) {
            imageLoader.stop();
            imageLoader.destroy();
        }
        if (progressDialog != null) {
            // Each dialog is dismissed, and its field cleared, only if it is showing at destroy
            // time.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        if (optionDialog != null) {
            if (optionDialog.isShowing()) {
                optionDialog.dismiss();
                optionDialog = null;
            }
        }
    }

    @Override
    public void finish() {
        // Image loads stop as soon as the activity starts finishing, before onDestroy runs.
        // Destroying the loader is left to onDestroy.
        super.finish();
        if (imageLoader != null) {
            imageLoader.stop();
        }
    }

    @Override
    public final void onItemClick(int pos) {

        Uri imageUri = Uri.withAppendedPath(
                Uri.parse("content://media/external/images/media"),
                "" + photos.get(pos).getId());
        Intent intent = new Intent();
        intent.putExtra("uri", imageUri);
        // The id is also returned as a string under "id", next to the Uri under "uri".
        intent.putExtra("id", String.valueOf(photos.get(pos).getId()));

        setResult(RESULT_OK, intent);
        finish();

    }

    public final class GalleryAdapter extends RecyclerView.Adapter {
        PhotoHolder.Listener listener;
        /**
         * Owned by the adapter. setItems copies elements into it, so later changes to the caller's
         * list do not show here.
         */
        private List<AssetBean> items = new ArrayList<AssetBean>();

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            Context activity = viewGroup.getContext();
            LayoutInflater mInflater = LayoutInflater.from(activity);
            View layout = mInflater.inflate(R.layout.item_grid_image, null);
            PhotoHolder holder = new PhotoHolder(layout);
            // Every holder gets the adapter's listener, which is the activity in both places where
            // an adapter is built.
            holder.listener = listener;
            return holder;
        }


        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PhotoHolder holder = (PhotoHolder) viewHolder;
            // Rows at or past items.size() get no image or GIF badge, but they still receive the
            // touch listener below.
            if (position < items.size()) {
                AssetBean asset = items.get(position);
                long mediaId = asset.getId();
                String filePath = asset.getPath();
                final String thumbnailUri = "thumbnailimage://" + mediaId;
                final ImageView imageView = holder.thumbnail;
                // The tag records which URI this ImageView currently wants. Both callbacks compare
                // against it, so a late load for a recycled view's earlier row does not overwrite
                // the current one.
                imageView.setTag(thumbnailUri);
                Logger.debug("liwx", "position:" + position + ", filePath:" + thumbnailUri);
                ImageSize imageSize = new ImageSize(232, 232);
                imageLoader.loadImage(thumbnailUri, imageSize,
                        new ImageLoadListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                // The placeholder is shown stretched with FIT_XY while the
                                // thumbnail loads. The finished bitmap switches the view to
                                // CENTER_CROP.
                                if (imageUri.equals(imageView.getTag())) {
                                    imageView
                                            .setScaleType(ImageView.ScaleType.FIT_XY);
                                    imageView
                                            .setImageResource(R.drawable.photo_bg_loading);
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          Bitmap loadedImage) {
                                if (imageUri.equals(imageView.getTag())) {
                                    imageView
                                            .setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    imageView.setImageBitmap(loadedImage);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });

                // The GIF badge follows the asset's file path. Both branches set visibility, so a
                // recycled holder never keeps a badge from an earlier row.
                if (FileUtil.isGif(filePath)) {
                    holder.gifFlag.setVisibility(View.VISIBLE);
                } else {
                    holder.gifFlag.setVisibility(View.GONE);
                }
            }
            holder.container.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Returning false leaves the touch unconsumed, so the event still reaches the
                    // view's other handling.
                    return false;
                }
            });
        }


        @Override
        public final int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * The constructor also runs initManagers, so imageLoader is assigned again before any row
         * binds.
         */
        public GalleryAdapter(PhotoHolder.Listener listener) {
            this.listener = listener;
            initManagers();
        }

        public final void setItems(List<AssetBean> images) {
            // Clearing first means each call replaces the list rather than adding to it.
            this.items.clear();
            this.items.addAll(images);
        }
    }
}
