/*
 * Deletes the files directly inside the hidden cache directory, then empties the memory and disk
 * caches of both image loaders.
 */
package com.leo.privacyshare;

import com.leo.imageloader.ImageLoader;
import com.leo.privacyshare.utils.FileUtil;

import java.io.File;

/**
 * The signed-in user's data cached on the device: the base files downloaded for viewing
 * (<hidden dir>/cache) and the images the loaders keep. clear() drops them at sign-out so the next
 * user of the device does not see them; saved downloads and the vault stay.
 */
public enum UserDataCache {
    Instance;

    public void clear() {
        // Only direct entries of the directory are deleted. A null from listFiles, for example
        // when the directory is missing, means there is nothing to delete.
        File[] files = new File(FileUtil.getHiddenDir(), "cache").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        // The primary and the secondary loader are cleared in the same way.
        for (ImageLoader loader : new ImageLoader[]{ImageLoader.getInstance(), ImageLoader.getSecondaryInstance()}) {
            loader.clearMemoryCache();
            loader.getDiskCache().clear();
        }
    }
}
