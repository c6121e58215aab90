/*
 * Lets the user add a description to one photo, video or GIF passed in through the intent, shows a
 * preview and the file size, and starts its upload from the title bar's option button. onCreate
 * reads the asset, base id, local flag and caller type from the extras, then builds the preview
 * according to the asset type. The description field is capped at 140 characters, and
 * afterTextChanged keeps the remaining count up to date. Tapping upload registers an UploadTask
 * with BaseCache, posts a QueryMarker on RxBus and closes the screen. onDestroy recycles the GIF
 * drawable that onCreate may have loaded.
 */
package com.leo.privacyshare.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.appmaster.cloud.crypto.ImageCryptor;
import com.leo.imageloader.AppSettings;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.assist.FadeTransition;
import com.leo.imageloader.core.BitmapDisplayer;
import com.leo.imageloader.core.ImageScaleType;
import com.leo.imageloader.core.ImageSource;
import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.QueryMarker;
import com.leo.privacyshare.base.BaseCache;
import com.leo.privacyshare.core.upload.UploadTask;
import com.leo.privacyshare.data.model.AssetBean;
import com.leo.privacyshare.manager.LocalPrivacyManager;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.GifLoader;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtil;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 上传信息填写界面
 */
public class ShareActivity extends BaseActivity implements TextWatcher {

    private static final String TAG = ShareActivity.class.getSimpleName();
    private CommonTitleBar titleBar;
    private TextView countView;
    AssetBean asset;
    EditText descInput;
    private GifDrawable gifDrawable;
    private TextView storageView;
    /**
     * Set to false in onCreate.
     */
    private boolean loaded;
    String baseId;
    /**
     * Caller marker read from "extra_from"; only the value 1 makes the upload click set RESULT_OK
     * for the caller.
     */
    int fromType = 0;
    /**
     * Copied into the UploadTask so the upload knows whether the asset came from the phone's own
     * gallery.
     */
    boolean isFromLocal = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);
        asset = (AssetBean) getIntent().getSerializableExtra("share_activity_assetbean");
        baseId = getIntent().getStringExtra("extra_base_id");
        isFromLocal = getIntent().getBooleanExtra("extra_share_isfromlocal", false);
        loaded = false;
        fromType = getIntent().getIntExtra("extra_from", 0);

        Analytics.track("shr_shw");
        titleBar = (CommonTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.upload);
        titleBar.setOptionImage(R.drawable.upload_icon_selector);
        titleBar.setOptionImageVisibility(View.VISIBLE);
        titleBar.setOptionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection, only a toast is shown and the screen stays open, so the
                // typed description is kept.
                if (!NetworkUtil.isConnected()) {
                    // 无网络
                    ToastUtil.show(R.string.no_net_toupload);
                } else {
                    File file = new File(asset.getPath());
                    // The task is built only if the file is still on disk, but the marker post and
                    // finish below run either way.
                    if (file.exists()) {
                        UploadTask task = new UploadTask();
                        task.setType(asset.getType());
                        // type 1 is a video
                        if (asset.getType() == AssetBean.TYPE_VIDEO) {
                            // Only videos carry a duration; other types leave it unset on the
                            // task.
                            task.setDuration(FileUtil.getDuration(asset.getPath()));
                        }
                        task.setPath(asset.getPath());
                        task.setFromLocal(isFromLocal);
                        task.setBaseId(baseId);
                        task.setSize(file.length());
                        // The description is taken at click time, so it reflects whatever the
                        // 140-character filter let through.
                        task.setDescription(descInput.getText().toString());
                        // The task is added to BaseCache before start() so that it is already
                        // tracked when it begins running.
                        BaseCache.Instance.addTask(task);
                        task.start();
                    }
                    if (fromType == 1) {
                        setResult(Activity.RESULT_OK);
                    }
                    // SystemGalleryActivity subscribes to QueryMarker and finishes on it, so this
                    // post also closes the gallery that opened this screen.
                    RxBus.getInstance().post(new QueryMarker());
                    finish();
                    Analytics.track("shrP_finish");
                }
            }
        });
        titleBar.setBackViewListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        GifImageView imageView = (GifImageView) findViewById(R.id.iv_preview);

        // Shared by the image and video previews; RGB_565 uses 2 bytes per pixel, against 4 for
        // ARGB_8888, and the memory cache is skipped.
        final AppSettings options = new AppSettings.Builder()
                .setLoadingRes(R.drawable.photo_bg_loading)
                .setErrorRes(R.drawable.photo_bg_loading)
                .setEmptyRes(R.drawable.photo_bg_loading)
                .setCenterCrop(true)
                .setSkipMemoryCache(true)
                .setTransformation(new FadeTransition(500))
                .setDiskCache(true)
                .setPixelFormat(Bitmap.Config.RGB_565)
                .setScaleType(ImageScaleType.DEFAULT)
                .setTransformation(new BitmapDisplayer() {
                    // Forces CENTER_CROP on the wrapped ImageView before the bitmap is set, so the
                    // loaded bitmap fills the preview the same way the placeholders do.
                    @Override
                    public void display(final Bitmap loadedBitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                        if (imageAware instanceof ImageViewAware) {
                            ((ImageView) imageAware.getWrappedView()).setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        imageAware.setImageBitmap(loadedBitmap);
                    }
                })
                .build();
        String path = asset.getPath();
        // The encryption check is only logged; the scheme choice below goes by the file suffix
        // instead.
        Logger.debug(TAG, "isEncrypted: " + ImageCryptor.isEncrypted(path) + "; path = " + path);
        if (asset.getType() == AssetBean.TYPE_IMAGE) {
            String uri;
            // Paths ending in ".leotmi" or ".xtmi" get the CRYPTO scheme, and every other path,
            // including null, gets the FILE scheme.
            if (path != null && (path.endsWith(".leotmi") || path.endsWith(".xtmi"))) {
                uri = ImageSource.Scheme.CRYPTO.wrap(path);
            } else {
                uri = ImageSource.Scheme.FILE.wrap(path);
            }
            ImageLoader.getInstance().displayImage(uri, imageView, options);
        } else if (asset.getType() == AssetBean.TYPE_VIDEO) {
            String uri = "voidefile://" + path;
            ImageLoader.getInstance().displayImage(uri, imageView, options);
        } else if (asset.getType() == AssetBean.TYPE_GIF) {
            String uri;
            if (path != null && (path.endsWith(".leotmi") || path.endsWith(".xtmi"))) {
                uri = ImageSource.Scheme.CRYPTO.wrap(path);
            } else {
                uri = ImageSource.Scheme.FILE.wrap(path);
            }
            // GIFs are not shown through ImageLoader; the file is taken from its disk cache for
            // this uri if present, otherwise from the asset path.
            File gifFile = ImageLoader.getInstance().getDiskCache().get(uri);
            if (gifFile == null) {
                gifFile = new File(path);
            }
            // The GIF is loaded only when LocalPrivacyManager allows access to that path; if
            // access is refused or GifLoader returns null, the view keeps whatever it already
            // showed.
            if (LocalPrivacyManager.isFileAccessible(gifFile.getAbsolutePath())) {
                gifDrawable = GifLoader.load(gifFile);
                if (gifDrawable != null) {
                    imageView.setImageDrawable(gifDrawable);
                }
            }
        }
        countView = (TextView) findViewById(R.id.tv_count);
        descInput = (EditText) findViewById(R.id.et_desc);
        descInput.addTextChangedListener(this);
        // The 140 here must match the 140 in afterTextChanged, or the remaining count would be
        // wrong.
        descInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
        storageView = (TextView) findViewById(R.id.tv_storage);
        File file = new File(asset.getPath());
        long length = file.length();
        // Sizes over 1,048,576 bytes are shown in megabytes, anything else in kilobytes: 1,572,864
        // bytes gives "1.5M", 512,000 gives "500.0K", and exactly 1,048,576 gives "1024.0K".
        storageView.setText(length > 1024 * 1024 ? getResources().getString(R.string.storage) +
                " " + String.format("%.1fM", (float) length / (1024.0f * 1024.0f))
                : getResources().getString(R.string.storage) +
                " " + String.format("%.1fK", (float) length / 1024.0f));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The isRecycled check means a drawable that has already been recycled is not recycled
        // again.
        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            gifDrawable.recycle();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger.info(TAG, "onBackPressed");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shows the characters still allowed: with 20 typed, 140 - 20 gives "120".
        countView.setText(140 - s.length() + "");
    }
}
