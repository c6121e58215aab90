/*
 * Subclasses RecyclerView only to supply the three standard view constructors, so layouts can
 * inflate it by this name with or without a style; it adds no behaviour.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The app's RecyclerView, declared in layouts under this name; its callers use only the
 * RecyclerView members.
 */
public class CustomRecyclerView extends RecyclerView {

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
