/*
 * Scrolls the whole layout by up to the header's height and decides, drag by drag, whether this
 * view or the inner list takes the touch. onMeasure makes the pages exactly the space under the
 * tabs, so scrolling by the header's height puts the tabs on top and shows the pages fully.
 * scrollTo clamps every scroll and sets both titles' alpha from the same fraction. The three child
 * ids must be in the inflated layout, since measuring and scrolling use them unchecked.
 */
package com.leo.privacyshare.basedetail;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.basesecret.R;

/**
 * The base screen's frame: a header (id_sticky_scroll_tabs_head), the tabs
 * (id_sticky_scroll_tabs_tabs) and the pages (id_sticky_scroll_tabs_content). Dragging up first
 * scrolls the header away until the tabs stick at the top, then the page's list scrolls; dragging
 * down brings the header back once that list is at its top. The list of the page shown is the
 * refresh layout's tag; the refresh layout pulls only when the header is all shown and that list
 * is at its top. The big title fades as the header leaves and the title bar's name appears.
 */
public class StickyScrollTabsLayout extends LinearLayout {

    private View head;
    private View tabs;
    private View content;
    private SwipeRefreshLayout refreshLayout;
    private TextView baseTitle;
    private TextView navigationTitle;
    private final int touchSlop;
    private float lastY;

    public StickyScrollTabsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        head = findViewById(R.id.id_sticky_scroll_tabs_head);
        tabs = findViewById(R.id.id_sticky_scroll_tabs_tabs);
        content = findViewById(R.id.id_sticky_scroll_tabs_content);
    }

    public void setSwipeRefreshLayout(SwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
    }

    public void setBaseTitleTextView(TextView view) {
        baseTitle = view;
    }

    public void setNavigationBaseTitleTextView(TextView view) {
        navigationTitle = view;
        view.setAlpha(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The pages fill what is left under the stuck tabs once the header is gone.
        int height = MeasureSpec.getSize(heightMeasureSpec) - tabs.getMeasuredHeight();
        // For example, a 1000 px spec and 100 px tabs give 900 px pages; a spec smaller than the
        // tabs gives 0.
        content.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (direction < 0) {
            // Reports that it can scroll up while the header is partly hidden or the page's list
            // can scroll up, so a caller sees this view at its top only when both are.
            return getScrollY() > 0 || listCanScrollUp();
        }
        return super.canScrollVertically(direction);
    }

    private boolean listCanScrollUp() {
        Object list = refreshLayout == null ? null : refreshLayout.getTag();
        // Only a View tag counts; a null or other tag means the list is taken to be at its top.
        return list instanceof View && ((View) list).canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float dy = event.getY() - lastY;
            // Takes the drag once it passes the slop and moves up while some of the header shows,
            // or moves down while the header is partly hidden and the list is at its top;
            // otherwise the child gets the drag.
            if (Math.abs(dy) > touchSlop && ((dy < 0 && getScrollY() < head.getHeight())
                    || (dy > 0 && getScrollY() > 0 && !listCanScrollUp()))) {
                // Resetting here makes the first scroll step start from this point, so the slop
                // distance causes no jump.
                lastY = event.getY();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A finger moving up lowers y, so lastY minus y is positive and the header scrolls
            // away; scrollTo clamps the result.
            scrollBy(0, (int) (lastY - event.getY()));
            lastY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
        }
        // Always consumes the event, so the moves of a taken drag keep arriving here.
        return true;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, Math.max(0, Math.min(y, head.getHeight())));
        // For example, a 300 px header scrolled by 150 gives 0.5, so both titles are half visible;
        // a header of height 0 gives 0 instead of dividing by zero.
        float shown = head.getHeight() == 0 ? 0 : (float) getScrollY() / head.getHeight();
        if (baseTitle != null) {
            baseTitle.setAlpha(1 - shown);
        }
        if (navigationTitle != null) {
            navigationTitle.setAlpha(shown);
        }
    }
}
