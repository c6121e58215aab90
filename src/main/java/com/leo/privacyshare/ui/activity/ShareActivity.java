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
import com.leo.b.b.c;
import com.leo.b.b.h;
import com.leo.b.b.k;
import com.leo.b.b.n;
import com.leo.b.b.q;
import com.leo.b.b.s;
import com.leo.b.b.v;
import com.leo.b.c_2;
import com.leo.b.d_2;
import com.leo.basesecret.R;
import com.leo.bus.RxBus;
import com.leo.bus.model.QueryMarker;
import com.leo.privacyshare.BaseCache;
import com.leo.privacyshare.cloud.upload.UploadTask;
import com.leo.privacyshare.model.bean.AssetBean;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.FileCheckUtils;
import com.leo.privacyshare.utils.FileUtils;
import com.leo.privacyshare.utils.GifLoader;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtil;
import com.leo.privacyshare.widget.CommonTitleBar;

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
    private boolean loaded;
    String baseId;
    int fromType = 0;
    boolean isFromLocal = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);
        // The asset extra must be present: its path is read below and again when the option button
        // is tapped. SystemGalleryActivity.uploadSelected puts it under this key.
        asset = (AssetBean) getIntent().getSerializableExtra("share_activity_assetbean");
        baseId = getIntent().getStringExtra("extra_base_id");
        isFromLocal = getIntent().getBooleanExtra("extra_share_isfromlocal", false);
        loaded = false;
        // Only a value of 1 makes the upload tap return RESULT_OK. The default 0, which is what
        // SystemGalleryActivity sends, returns no result.
        fromType = getIntent().getIntExtra("extra_from", 0);

        Analytics.track("shr_shw");
        titleBar = (CommonTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.upload);
        titleBar.setOptionImage(R.drawable.upload_icon_selector);
        titleBar.setOptionImageVisibility(View.VISIBLE);
        titleBar.setOptionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtil.isAvailable()) {
                    // 无网络
                    ToastUtil.show(R.string.no_net_toupload);
                } else {
                    // The file is checked again at tap time. If it is gone, no task is queued, but
                    // the screen still posts QueryMarker and finishes.
                    File file = new File(asset.getPath());
                    if (file.exists()) {
                        UploadTask task = new UploadTask();
                        task.setType(asset.getType());
                        // type 1 is a video
                        if (asset.getType() == 1) {
                            task.setDuration(FileUtils.getDuration(asset.getPath()));
                        }
                        task.setPath(asset.getPath());
                        task.setFromLocal(isFromLocal);
                        task.setBaseId(baseId);
                        task.setSize(file.length());
                        task.setDescription(descInput.getText().toString());
                        // The task is added to the cache before start(), so the cache already
                        // holds it when it begins.
                        BaseCache.Instance.addTask(task);
                        task.start();
                    }
                    if (fromType == 1) {
                        setResult(Activity.RESULT_OK);
                    }
                    // SystemGalleryActivity finishes on every QueryMarker, so the gallery closes
                    // together with this screen.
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

        final c_2 options = new c_2.a_2()
                .a(R.drawable.photo_bg_loading)
                .b(R.drawable.photo_bg_loading)
                .c(R.drawable.photo_bg_loading)
                .a(true)
                .b(true)
                .a(new h(500))
                .d(true)
                .a(Bitmap.Config.RGB_565)
                .d(q.f)
                .a(new c() {
                    @Override
                    public void a(final Bitmap loadedBitmap, k imageAware, v loadedFrom) {
                        if (imageAware instanceof s) {
                            ((ImageView) imageAware.d()).setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        imageAware.a(loadedBitmap);
                    }
                })
                .a();
        String path = asset.getPath();
        Logger.debug(TAG, "isEncrypted: " + ImageCryptor.isEncrypted(path) + "; path = " + path);
        if (asset.getType() == 0) {
            String uri;
            // Paths ending in .leotmi or .xtmi load through the CRYPTO scheme and all others
            // through FILE. A null path falls through to FILE. Type 3 below uses the same rule.
            if (path != null && (path.endsWith(".leotmi") || path.endsWith(".xtmi"))) {
                uri = n.a_2.CRYPTO.b(path);
            } else {
                uri = n.a_2.FILE.b(path);
            }
            d_2.a().a(uri, imageView, options);
        } else if (asset.getType() == 1) {
            String uri = "voidefile://" + path;
            d_2.a().a(uri, imageView, options);
        } else if (asset.getType() == 3) {
            String uri;
            if (path != null && (path.endsWith(".leotmi") || path.endsWith(".xtmi"))) {
                uri = n.a_2.CRYPTO.b(path);
            } else {
                uri = n.a_2.FILE.b(path);
            }
            // A file cached for the uri is used first. When none comes back, the raw path is used
            // instead.
            File gifFile = d_2.a().d().a(uri);
            if (gifFile == null) {
                gifFile = new File(path);
            }
            // The GIF is set only if the file passes the check and loads. Otherwise the view is
            // left without a drawable, and onDestroy has nothing to release.
            if (FileCheckUtils.isValidFile(gifFile.getAbsolutePath())) {
                gifDrawable = GifLoader.load(gifFile);
                if (gifDrawable != null) {
                    imageView.setImageDrawable(gifDrawable);
                }
            }
        }
        countView = (TextView) findViewById(R.id.tv_count);
        descInput = (EditText) findViewById(R.id.et_desc);
        descInput.addTextChangedListener(this);
        // Keep this limit in step with the 140 in afterTextChanged, or the remaining count will be
        // wrong.
        descInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
        storageView = (TextView) findViewById(R.id.tv_storage);
        File file = new File(asset.getPath());
        long length = file.length();
        // Sizes strictly above 1 MiB show as M, the rest as K, each with one decimal. 1572864
        // bytes shows "1.5M", and exactly 1048576 shows "1024.0K". The format uses the default
        // locale, so the decimal mark may be a comma.
        storageView.setText(length > 1024 * 1024 ? getResources().getString(R.string.storage) +
                " " + String.format("%.1fM", (float) length / (1024.0f * 1024.0f))
                : getResources().getString(R.string.storage) +
                " " + String.format("%.1fK", (float) length / 1024.0f));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped when no GIF was loaded.
        if (gifDrawable != null && !gifDrawable.b()) {
            gifDrawable.a();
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
        // Shows the characters left, for example 25 typed gives "115". The length filter keeps
        // this from going below 0.
        countView.setText(140 - s.length() + "");
    }
}
