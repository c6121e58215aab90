/*
 * Receives ImageLoader callbacks for one square thumbnail and writes the result into the row's
 * GifImageView only while the view's tag still equals the requested url, so an old request does
 * not overwrite a recycled row. A cached GIF is decoded into an animated drawable, recorded as a
 * soft reference in the adapter's gifCache and shown; any other image is shown as the loaded
 * bitmap.
 */
package com.leo.privacyshare.square;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadListener;
import com.leo.basesecret.R;
import com.leo.privacyshare.utils.FileUtil;
import com.leo.privacyshare.utils.GifLoader;

import java.io.File;
import java.lang.ref.SoftReference;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

final class ThumbLoadListener implements ImageLoadListener {
    final GifImageView imageView;
    final SquareBaseAdapter adapter;

    ThumbLoadListener(SquareBaseAdapter adapter, GifImageView imageView) {
        this.adapter = adapter;
        this.imageView = imageView;
    }

    @Override
    public void onLoadingStarted(String url, View view) {
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    @Override
    public void onLoadingFailed(String url, View view, FailReason reason) {
        if (url.equals(imageView.getTag())) {
            imageView.setImageResource(R.drawable.photo_bg_loading);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    @Override
    public void onLoadingComplete(final String url, View view, Bitmap loadedImage) {
        // Set before the tag check, so even a stale result changes the scale type of the reused
        // view.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (url.equals(imageView.getTag())) {
            File gifFile = ImageLoader.getInstance().getDiskCache().get(url);
            if (gifFile != null) {
                // The GIF is decoded on the thread that delivers this callback; a null decode
                // leaves the loading placeholder in place.
                if (FileUtil.isGif(gifFile.getAbsolutePath())) {
                    GifDrawable gifDrawable = GifLoader.load(gifFile);
                    if (gifDrawable != null) {
                        adapter.gifCache.add(new SoftReference<GifDrawable>(gifDrawable));
                        imageView.setImageDrawable(gifDrawable);
                    }
                    // Returning here keeps setImageBitmap from replacing the animation with a
                    // still frame.
                    return;
                }
            }
            imageView.setImageBitmap(loadedImage);
        }
    }

    @Override
    public void onLoadingCancelled(String s, View view) {

    }
}
