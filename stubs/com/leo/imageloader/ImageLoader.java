/*
 * Stand-in for the maker's image loader (not served here): a thin layer over Universal Image
 * Loader. The app keeps two instances, each with its own configuration.
 */
package com.leo.imageloader;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public final class ImageLoader {

    private static final ImageLoader PRIMARY = new ImageLoader(com.nostra13.universalimageloader.core.ImageLoader.getInstance());
    private static final ImageLoader SECONDARY = new ImageLoader(new com.nostra13.universalimageloader.core.ImageLoader() {
    });

    private final com.nostra13.universalimageloader.core.ImageLoader loader;

    private ImageLoader(com.nostra13.universalimageloader.core.ImageLoader loader) {
        this.loader = loader;
    }

    public static ImageLoader getInstance() {
        return PRIMARY;
    }

    public static ImageLoader getSecondaryInstance() {
        return SECONDARY;
    }

    public void init(ImageLoaderConfiguration configuration) {
        loader.init(configuration);
    }
}
