/*
 * Stand-in for the maker's image loader (not served here): a built configuration. Each loader
 * instance that takes it turns it into Universal Image Loader's configuration with a disk cache
 * folder of its own.
 */
package com.leo.imageloader;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

public final class ImageConfig {

    private final Context context;
    private final ImageLoaderConfiguration.Builder builder;
    private final AppSettings defaults;
    private final BitmapDisplayer displayer;
    private final long diskCacheSize;

    public ImageConfig(Context context, ImageLoaderConfiguration.Builder builder, AppSettings defaults,
                       BitmapDisplayer displayer, long diskCacheSize) {
        this.context = context;
        this.builder = builder;
        this.defaults = defaults;
        this.displayer = displayer;
        this.diskCacheSize = diskCacheSize;
    }

    /** The configuration with its disk cache in the given cache folder, bounded when a size was set. */
    ImageLoaderConfiguration toConfiguration(String cacheFolder) {
        File dir = StorageUtils.getIndividualCacheDirectory(context, cacheFolder);
        FileNameGenerator names = DefaultConfigurationFactory.createFileNameGenerator();
        DiskCache cache = null;
        if (diskCacheSize > 0) {
            try {
                cache = new LruDiskCache(dir, names, diskCacheSize);
            } catch (IOException e) {
                L.e(e);
            }
        }
        builder.diskCache(cache != null ? cache : new UnlimitedDiskCache(dir, null, names));
        if (displayer != null) {
            DisplayImageOptions options = defaults != null ? defaults.toOptions() : DisplayImageOptions.createSimple();
            builder.defaultDisplayImageOptions(new DisplayImageOptions.Builder().cloneFrom(options).displayer(displayer).build());
        }
        return builder.build();
    }
}
