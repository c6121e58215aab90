/*
 * Stand-in for the maker's image loader (not served here): its one-time set-up, after the
 * primary instance is configured. It makes Universal Image Loader's log follow the client's.
 */
package com.leo.imageloader.setup;

import com.leo.network.XbaseRequestClient;
import com.nostra13.universalimageloader.utils.L;

public final class ImageLoaderInit {

    private ImageLoaderInit() {
    }

    public static void setup() {
        L.writeLogs(XbaseRequestClient.Instance.isLogging());
    }
}
