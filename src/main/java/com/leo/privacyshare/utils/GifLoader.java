/*
 * Turns GifDrawable's IOException into a null result and logs it under the class's simple name.
 */
package com.leo.privacyshare.utils;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Opens GIF files (for example the image loader's disk-cache copy) as GifDrawables.
 */
public final class GifLoader {

    private static final String TAG = GifLoader.class.getSimpleName();

    private GifLoader() {
    }

    /**
     * Returns null when the file can't be read or is not an image.
     */
    public static GifDrawable load(File file) {
        try {
            // Only IOException is caught; any other exception from the constructor reaches the
            // caller.
            return new GifDrawable(file);
        } catch (IOException e) {
            Logger.warn(TAG, "cannot load " + file + ": " + e.getMessage());
            return null;
        }
    }
}
