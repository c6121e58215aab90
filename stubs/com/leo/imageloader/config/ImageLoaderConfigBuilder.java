/*
 * Stand-in for the maker's image loader (not served here): its configuration, handed on to
 * Universal Image Loader's ImageLoaderConfiguration.
 */
package com.leo.imageloader.config;

import android.content.Context;

import com.leo.imageloader.AppSettings;
import com.leo.imageloader.hook.ImageLoaderHook;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.concurrent.Executor;

public final class ImageLoaderConfigBuilder {

    private final ImageLoaderConfiguration.Builder builder;

    public ImageLoaderConfigBuilder(Context context) {
        builder = new ImageLoaderConfiguration.Builder(context.getApplicationContext());
    }

    public ImageLoaderConfigBuilder taskExecutor(Executor executor) {
        builder.taskExecutor(executor);
        return this;
    }

    public ImageLoaderConfigBuilder cacheExecutor(Executor executor) {
        builder.taskExecutorForCachedImages(executor);
        return this;
    }

    public ImageLoaderConfigBuilder threadPoolSize(int size) {
        builder.threadPoolSize(size);
        return this;
    }

    public ImageLoaderConfigBuilder threadPriority(int priority) {
        builder.threadPriority(priority);
        return this;
    }

    public ImageLoaderConfigBuilder memoryCachePercentage(int percentage) {
        builder.memoryCacheSizePercentage(percentage);
        return this;
    }

    public ImageLoaderConfigBuilder defaultDisplayOptions(AppSettings settings) {
        builder.defaultDisplayImageOptions(settings.toOptions());
        return this;
    }

    public ImageLoaderConfigBuilder diskCacheSize(int bytes) {
        builder.diskCacheSize(bytes);
        return this;
    }

    public ImageLoaderConfigBuilder denyCacheMultipleSizes() {
        builder.denyCacheImageMultipleSizesInMemory();
        return this;
    }

    public ImageLoaderConfigBuilder hook(ImageLoaderHook hook) {
        builder.imageDownloader(hook);
        return this;
    }

    public ImageLoaderConfiguration build() {
        return builder.build();
    }
}
