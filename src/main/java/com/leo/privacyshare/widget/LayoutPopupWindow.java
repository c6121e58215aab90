/*
 * Constructs a PopupWindow with the given content, size and focus flag, and always sets a fully
 * transparent ColorDrawable (colour 0) as its background.
 */
package com.leo.privacyshare.widget;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * PopupWindow around an inflated layout. It gets a transparent background so that outside
 * touches and Back close it on every platform version.
 */
public class LayoutPopupWindow extends PopupWindow {

    public LayoutPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        setBackgroundDrawable(new ColorDrawable(0));
    }
}
