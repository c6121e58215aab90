/*
 * getItemOffsets reserves size pixels after every item, and onDraw paints the band into that
 * reserved space. onDraw runs before the children are drawn, so the bands sit under the items.
 */
package com.leo.privacyshare.ui.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Divider of a list: a band of the given size (px) and colour after each row. orientation 0
 * (HORIZONTAL) draws horizontal bands below rows of a vertical list, 1 (VERTICAL) vertical bands
 * right of the items of a horizontal list.
 */
public class ItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;
    private final int size;
    private final Paint paint = new Paint();

    /**
     * color is a colour value as Paint.setColor takes it, not a resource id.
     */
    public ItemDecoration(Context context, int orientation, int size, int color) {
        this.orientation = orientation;
        this.size = size;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == HORIZONTAL) {
            // Every item gets the gap, including the last. Any orientation value other than 0 is
            // treated as VERTICAL.
            outRect.set(0, 0, 0, size);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only the attached children are walked, so bands follow the rows currently laid out.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == HORIZONTAL) {
                // The band starts past the child's bottom margin and spans the list's inner width.
                // For example, a child ending at 300 with margin 0 and size 2 fills 300 to 302.
                int top = child.getBottom() + params.bottomMargin;
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + size, paint);
            } else {
                // Here the band starts past the right margin and spans the list's inner height.
                int left = child.getRight() + params.rightMargin;
                c.drawRect(left, parent.getPaddingTop(), left + size, parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
