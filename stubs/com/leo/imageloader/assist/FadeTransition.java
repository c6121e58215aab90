/*
 * Stand-in for the maker's image loader (not served here): a fade-in of the given length, as
 * Universal Image Loader's FadeInBitmapDisplayer.
 */
package com.leo.imageloader.assist;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public final class FadeTransition extends FadeInBitmapDisplayer {

    public FadeTransition(int duration) {
        super(duration);
    }
}
