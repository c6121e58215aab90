/*
 * Overrides only measurement. The height spec given to GridView is always an AT_MOST spec large
 * enough for every row, so the grid reports its full content height to its parent.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that takes the full height of its rows instead of scrolling, for menus placed inside
 * other layouts.
 */
public class LeoGridView extends GridView {

    public LeoGridView(Context context) {
        super(context);
    }

    public LeoGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LeoGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest AT_MOST height lets the grid measure all of its rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The width is passed through unchanged. With several rows the grid becomes as tall as all
        // of them, so its own scrolling never comes into play.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
