/*
 * Extends the platform Gallery, with its deprecation warnings suppressed, and supplies the two
 * constructors used from code and from layouts.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Gallery;

/**
 * A horizontally scrolling gallery of adapter views with one selected in the middle.
 */
@SuppressWarnings("deprecation")
public class EcoGallery extends Gallery {

    public EcoGallery(Context context) {
        super(context);
    }

    public EcoGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The size of a picture inside a gallery item (the item's own frame holds it).
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        /**
         * Built on FrameLayout.LayoutParams, not Gallery.LayoutParams, so the width and height
         * apply to a child placed inside a FrameLayout item view.
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
