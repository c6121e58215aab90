/*
 * Stand-in for the maker's image loader (not served here): the downloader through which every
 * image the app names is fetched. Plain file:, content: and drawable: URIs go to Universal Image
 * Loader's own downloader.
 */
package com.leo.imageloader.hook;

import com.leo.privacyshare.App;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class ImageLoaderHook extends BaseImageDownloader {

    public ImageLoaderHook() {
        super(App.getInstance());
    }
}
