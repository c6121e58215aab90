/*
 * A gallery whose only change is a negative item spacing of 12 dp in pixels, set when it is built,
 * so that neighbouring items overlap; at density 2.0 the spacing is -24.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The avatar carousel of the first-profile screen: an EcoGallery whose items overlap a little.
 */
public class GalleryFlow extends EcoGallery {

    public GalleryFlow(Context context) {
        this(context, null);
    }

    public GalleryFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSpacing(-(int) (12 * getResources().getDisplayMetrics().density));
    }
}
