/*
 * A clickable FrameLayout whose foreground is the theme's selectableItemBackground drawable, so
 * the press feedback draws over the label it wraps.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Clickable container around a dialog button's label. It shows the platform's ripple when
 * pressed and delivers the click to its own OnClickListener.
 */
public class RippleView extends FrameLayout {

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        // The attribute is resolved against this context's theme, which picks that theme's
        // selection drawable; the TypedArray is recycled once the drawable has been taken.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        setForeground(a.getDrawable(0));
        a.recycle();
    }
}
