/*
 * Shows one shared image full screen and closes on any tap. The resource comes either from intent
 * extras or, when extra_from is non-zero, from a MessageApi file lookup that builds a resource
 * holding only the url; both paths end in loadImage. loadImage rewrites the url's scheme, loads it
 * through the ImageLoader, and on completion picks one of three views: the GifImageView for GIF
 * content, zoomImageView for narrow images, or zoomImageView2 for the rest. The spinner and
 * placeholder are shown while loading and hidden afterwards, and closing through finish plays the
 * zoom-out exit animation.
 */
package com.leo.privacyshare.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.leo.basesecret.R;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadListener;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.AsyncExecutor;
import com.leo.privacyshare.basedetail.BaseResource;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.CountFormatter;
import com.leo.privacyshare.utils.GifLoader;

import java.io.File;
import java.io.FileNotFoundException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ContentDetailActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = ContentDetailActivity.class.getSimpleName();

    private PhotoView zoomImageView;
    private PhotoView zoomImageView2;
    private GifImageView gifImageView;
    private View loadingView;
    /**
     * Set only on the extras path, from extra_share_base.
     */
    private MyBaseBean baseBean;

    /**
     * Stands in for the image while it loads; onCreate sizes it to the image's aspect ratio and
     * loadImage hides it once a bitmap arrives.
     */
    View placeholderView;
    View deleteContentView;

    /**
     * 0 means the extras carry the resource; any other value means only a file id is passed and
     * the resource is fetched by that id.
     */
    private int extraFrom = 0;

    BaseResource baseResource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_detail);

        zoomImageView = (PhotoView) findViewById(R.id.zoom_image_view);
        zoomImageView2 = (PhotoView) findViewById(R.id.zoom_image_view2);
        placeholderView = findViewById(R.id.placeholder);
        loadingView = findViewById(R.id.image_loading);
        deleteContentView = findViewById(R.id.delete_content);
        gifImageView = (GifImageView) findViewById(R.id.gif_iv);
        gifImageView.setOnClickListener(this);

        // Taps on either zoomable photo close the screen, the same as taps on the views wired to
        // onClick below.
        zoomImageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                finish();
            }
        });
        zoomImageView2.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                finish();
            }
        });

        findViewById(R.id.image_loading).setOnClickListener(this);
        findViewById(R.id.placeholder).setOnClickListener(this);
        findViewById(R.id.delete_content).setOnClickListener(this);
        findViewById(R.id.sv).setOnClickListener(this);

        Intent intent = getIntent();
        extraFrom = intent.getIntExtra("extra_from", 0);
        if (extraFrom == 0) {
            baseBean = (MyBaseBean) intent.getSerializableExtra("extra_share_base");
            baseResource = (BaseResource) intent.getSerializableExtra("extra_base_resource");
            loadImage();
        } else {
            String itemId = intent.getStringExtra("extra_file_id");
            loadingView.setVisibility(View.VISIBLE);
            // loadImage touches views, so the callback runs it through runOnUiThread. If json.ok
            // is false or the url is empty, nothing further runs and the loading view stays
            // visible.
            MessageApi.Instance.getFile(itemId, new XbaseSubscriber<OkJson<BaseResource>>() {
                @Override
                public void onNext(final OkJson<BaseResource> json) {
                    super.onNext(json);
                    if (!json.ok) {
                        return;
                    }
                    final String url = json.data.url;
                    if (!TextUtils.isEmpty(url)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                baseResource = new BaseResource();
                                baseResource.url = url;

                                loadImage();
                            }
                        });
                    }
                }
            });
        }
        // In the file-id path baseResource is assigned later by the getFile callback, so sizing
        // happens here only if that callback has already run.
        if (baseResource != null) {
            // 按屏幕宽度等比计算占位图高度
            int width = CountFormatter.getScreenWidth();
            // Height scales by the same factor as width, multiplying before dividing so integer
            // division keeps precision: a 600x1000 resource on a 1080-wide screen gives
            // 1000*1080/600 = 1800.
            int height = baseResource.height * width / baseResource.width;
            ViewGroup.LayoutParams layoutParams = placeholderView.getLayoutParams();
            layoutParams.height = height;
            placeholderView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // An enter animation of 0 leaves the screen underneath still while this one plays
        // zoomfinishout.
        overridePendingTransition(0, R.anim.zoomfinishout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a 300 ms delay the root background becomes nearly opaque black; the delayed task
        // hops to the UI thread with runOnUiThread before touching the view.
        AsyncExecutor.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.root_view).setBackgroundColor(Color.parseColor("#e5000000"));
                    }
                });
            }
        }, 300);
    }

    @Override
    public void onClick(View view) {
        // Every listed id closes the screen, so taps on the sv container, placeholder, GIF,
        // spinner or delete notice all dismiss it.
        switch (view.getId()) {
            case R.id.sv:
            case R.id.placeholder:
            case R.id.gif_iv:
            case R.id.image_loading:
            case R.id.delete_content:
                finish();
                break;
        }
    }

    void loadImage(){
        // A width-to-height ratio below 0.75 counts as narrow: 600x1000 gives 0.6 and is narrow,
        // 800x1000 gives 0.8 and is not. The 1.0f factor forces float division.
        final boolean isNarrow = 1.0f * baseResource.width / baseResource.height < 0.75f;

        // Everything from the first colon on is kept and the scheme before it is replaced, so
        // scheme:rest becomes networkcrypto:rest. The url needs a colon, since indexOf returning
        // -1 makes substring throw.
        String imgUrl = "networkcrypto" + baseResource.url.substring(baseResource.url.indexOf(':'));
        ImageLoader.getInstance().loadImage(imgUrl, new ImageLoadListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                loadingView.setVisibility(View.VISIBLE);
                placeholderView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                loadingView.setVisibility(View.GONE);
                final Throwable cause = failReason.getCause();
                // Only a FileNotFoundException shows the delete notice; any other failure just
                // hides the spinner and leaves the placeholder up.
                if (cause instanceof FileNotFoundException) {
                    deleteContentView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                loadingView.setVisibility(View.GONE);
                if(baseResource.type == BaseResource.ContentType.GIF){
                    // The decoded bitmap is a single frame. The animated GIF is rebuilt from the
                    // disk-cache file stored under the same key s. If no cached file exists or it
                    // does not decode as a GIF, the still bitmap is shown.
                    File file = ImageLoader.getInstance().getDiskCache().get(s);
                    if(file != null){
                        GifDrawable gifDrawable = GifLoader.load(file);
                        if(gifDrawable != null){
                            gifImageView.setImageDrawable(gifDrawable);
                            gifImageView.setVisibility(View.VISIBLE);
                            zoomImageView.setVisibility(View.GONE);
                        }else{
                            zoomImageView.setImageBitmap(bitmap);
                        }
                    }else{
                        zoomImageView.setImageBitmap(bitmap);
                    }
                }else if (isNarrow) {
                    zoomImageView.setImageBitmap(bitmap);
                    zoomImageView2.setVisibility(View.GONE);
                } else {
                    zoomImageView2.setImageBitmap(bitmap);
                    findViewById(R.id.sv).setVisibility(View.GONE);
                }
                // Reached on every branch, so the placeholder disappears once any bitmap or GIF is
                // shown.
                placeholderView.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                loadingView.setVisibility(View.GONE);
            }
        });
    }

}
