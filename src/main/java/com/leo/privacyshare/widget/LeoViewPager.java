/*
 * Catches the IllegalArgumentException that ViewPager can throw while intercepting touches, and
 * treats that event as not intercepted.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for pages holding zoomable PhotoViews. A pinch that ends inside a page can leave the
 * pager with a pointer index it no longer has; that touch is dropped instead of crashing.
 */
public class LeoViewPager extends ViewPager {

    public LeoViewPager(Context context) {
        super(context);
    }

    public LeoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false leaves the event with the child; the pager's other touch handling is
            // unchanged.
            return false;
        }
    }
}
