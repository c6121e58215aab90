/*
 * Stand-in for the maker's image loader (not served here): a thin layer over Universal Image
 * Loader. The app keeps two instances, each with its own configuration and disk cache folder.
 */
package com.leo.imageloader;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadListener;
import com.leo.imageloader.core.ImageSize;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;

public final class ImageLoader {

    private static final ImageLoader PRIMARY = new ImageLoader(
            com.nostra13.universalimageloader.core.ImageLoader.getInstance(), "uil-images");
    private static final ImageLoader SECONDARY = new ImageLoader(
            new com.nostra13.universalimageloader.core.ImageLoader() {
            }, "uil-images-secondary");

    private final com.nostra13.universalimageloader.core.ImageLoader loader;
    private final String cacheFolder;

    private ImageLoader(com.nostra13.universalimageloader.core.ImageLoader loader, String cacheFolder) {
        this.loader = loader;
        this.cacheFolder = cacheFolder;
    }

    public static ImageLoader getInstance() {
        return PRIMARY;
    }

    public static ImageLoader getSecondaryInstance() {
        return SECONDARY;
    }

    /** The first configuration stays; a later one is ignored, as Universal Image Loader does. */
    public synchronized void init(ImageConfig config) {
        if (loader.isInited()) {
            L.w("ImageLoader is set up already; the new configuration is ignored");
            return;
        }
        loader.init(config.toConfiguration(cacheFolder));
    }

    public void displayImage(String uri, ImageView view) {
        displayImage(uri, view, null, null);
    }

    public void displayImage(String uri, ImageView view, AppSettings settings) {
        displayImage(uri, view, settings, null);
    }

    public void displayImage(String uri, ImageView view, ImageLoadListener listener) {
        displayImage(uri, view, null, listener);
    }

    /** Null settings mean the configuration's default display options. */
    public void displayImage(String uri, ImageView view, AppSettings settings, ImageLoadListener listener) {
        loader.displayImage(uri, view, settings == null ? null : settings.toOptions(), adapt(listener));
    }

    public void loadImage(String uri, ImageLoadListener listener) {
        loadImage(uri, null, null, listener);
    }

    public void loadImage(String uri, ImageSize size, ImageLoadListener listener) {
        loadImage(uri, size, null, listener);
    }

    /** Without a size the image is decoded to at most the screen's size. */
    public void loadImage(String uri, ImageSize size, AppSettings settings, ImageLoadListener listener) {
        loader.loadImage(uri, size == null ? null : size.toSize(),
                settings == null ? null : settings.toOptions(), adapt(listener));
    }

    /** Loaded files are kept here under their URI, as read (decrypted, blurred...). */
    public DiskCache getDiskCache() {
        return loader.getDiskCache();
    }

    public void pause() {
        loader.pause();
    }

    public void resume() {
        loader.resume();
    }

    /** Drops the waiting loads. */
    public void stop() {
        loader.stop();
    }

    /**
     * Drops the waiting loads and frees the decoded bitmaps. The instance is shared, so it stays
     * configured for the screens still using it.
     */
    public void destroy() {
        loader.stop();
        loader.clearMemoryCache();
    }

    public void clearMemoryCache() {
        loader.clearMemoryCache();
    }

    private static ImageLoadingListener adapt(final ImageLoadListener listener) {
        if (listener == null) {
            return null;
        }
        return new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.onLoadingStarted(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                listener.onLoadingFailed(imageUri, view, new FailReason(failReason));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.onLoadingComplete(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.onLoadingCancelled(imageUri, view);
            }
        };
    }
}
