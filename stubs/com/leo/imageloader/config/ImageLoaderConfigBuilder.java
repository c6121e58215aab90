/*
 * Stand-in for the maker's image loader (not served here): its configuration builder, handed on
 * to Universal Image Loader's ImageLoaderConfiguration.Builder.
 */
package com.leo.imageloader.config;

import android.content.Context;

import com.leo.imageloader.AppSettings;
import com.leo.imageloader.ImageConfig;
import com.leo.imageloader.hook.ImageLoaderHook;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

import java.util.concurrent.Executor;

public final class ImageLoaderConfigBuilder {

    private final Context context;
    private final ImageLoaderConfiguration.Builder builder;
    private AppSettings defaults;
    private BitmapDisplayer displayer;
    private long diskCacheSize;

    public ImageLoaderConfigBuilder(Context context) {
        this.context = context.getApplicationContext();
        builder = new ImageLoaderConfiguration.Builder(this.context);
        // The app's schemes are read by the hook, also where a configuration names none.
        builder.imageDownloader(new ImageLoaderHook());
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
        defaults = settings;
        builder.defaultDisplayImageOptions(settings.toOptions());
        return this;
    }

    /** The displayer of the default display options. */
    public ImageLoaderConfigBuilder displayer(BitmapDisplayer displayer) {
        this.displayer = displayer;
        return this;
    }

    /** The order in which waiting loads run (LIFO: the latest asked first). */
    public ImageLoaderConfigBuilder queueType(QueueProcessingType type) {
        builder.tasksProcessingOrder(type);
        return this;
    }

    public ImageLoaderConfigBuilder diskCacheSize(int bytes) {
        diskCacheSize = bytes;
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

    public ImageConfig build() {
        return new ImageConfig(context, builder, defaults, displayer, diskCacheSize);
    }
}
