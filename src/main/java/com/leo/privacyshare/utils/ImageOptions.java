/*
 * Factory methods for the image loader's display options, all with one loading, error and empty
 * drawable, center crop, disk cache and RGB_565 pixels. They differ only in memory caching, a
 * circle crop and a 500 ms fade; getFrameSize gives a square target size taken from a dimension
 * resource.
 */
package com.leo.privacyshare.utils;

import android.graphics.Bitmap;

import com.leo.imageloader.AppSettings;
import com.leo.imageloader.assist.FadeTransition;
import com.leo.imageloader.core.ImageSize;
import com.leo.basesecret.R;
import com.leo.privacyshare.App;

public final class ImageOptions {

    public static AppSettings createPlainOptions() {
        return new AppSettings.Builder()
                .setLoadingRes(R.drawable.photo_bg_loading)
                .setErrorRes(R.drawable.photo_bg_loading)
                .setEmptyRes(R.drawable.photo_bg_loading)
                .setCenterCrop(true)
                .setSkipMemoryCache(false)
                .setDiskCache(true)
                .setPixelFormat(Bitmap.Config.RGB_565)
                .build();
    }

    public static AppSettings createCenterCropOptions() {
        return new AppSettings.Builder()
                .setLoadingRes(R.drawable.photo_bg_loading)
                .setErrorRes(R.drawable.photo_bg_loading)
                .setEmptyRes(R.drawable.photo_bg_loading)
                .setCenterCrop(true)
                .setSkipMemoryCache(false)
                .setCircleCrop(true)
                .setDiskCache(true)
                .setPixelFormat(Bitmap.Config.RGB_565)
                .build();
    }

    public static AppSettings createRoundedOptions() {
        return new AppSettings.Builder()
                .setLoadingRes(R.drawable.photo_bg_loading)
                .setErrorRes(R.drawable.photo_bg_loading)
                .setEmptyRes(R.drawable.photo_bg_loading)
                .setCenterCrop(true)
                .setSkipMemoryCache(true)
                .setTransformation(new FadeTransition(500))
                .setDiskCache(true)
                .setPixelFormat(Bitmap.Config.RGB_565)
                .build();
    }

    public static ImageSize getFrameSize() {
        // Width and height are both the frame width dimension in pixels.
        int size = App.getInstance().getResources().getDimensionPixelSize(R.dimen.hide_album_image_frame_width);
        return new ImageSize(size, size);
    }
}
