/*
 * Takes all drawing and clamping from RingProgressBar and only repeats its two constructors, so
 * the two classes look and behave the same.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The download ring of the viewers and the video player: the same ring as RingProgressBar
 * (setProgress 0..100), under the name those screens use.
 */
public class RoundProgressBar extends RingProgressBar {

    public RoundProgressBar(Context context) {
        super(context);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
