/*
 * Adds nothing to VideoView beyond the code and layout constructors, so screens can refer to it by
 * this name.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The video player's surface: a VideoView.
 */
public class LeoVideoView extends VideoView {

    public LeoVideoView(Context context) {
        super(context);
    }

    public LeoVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
