/*
 * Stand-in for the maker's image loader (not served here): shows a loaded bitmap in its view.
 * This one sets it as it is; callers override display() to show it their own way.
 */
package com.leo.imageloader.core;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class BitmapDisplayer implements com.nostra13.universalimageloader.core.display.BitmapDisplayer {

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        imageAware.setImageBitmap(bitmap);
    }
}
