/*
 * Stand-in for the maker's image loader (not served here): the callbacks of one load, on the
 * thread that asked for it when that is the main thread.
 */
package com.leo.imageloader.core;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadListener {

    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, FailReason failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void onLoadingCancelled(String imageUri, View view);
}
