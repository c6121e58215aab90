/*
 * Subclasses override the empty hooks, and onScrolled calls them by the sign of dy, so a step with
 * zero dy calls nothing. The optional scrolling listener hears STATE_HIDE on every downward step
 * and STATE_SHOW on every upward one.
 */
package com.leo.privacyshare.widget.scroll;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Watches a list: onScrollDown/onScrollUp as it moves (the scrolling listener hears 4098 and
 * 4097), and onLoadMore when the last row is in view while scrolling down. onLoadComplete is the
 * owner's hook for a page that arrived. T is the type of the list's rows.
 */
public class ScrollListener<T> extends RecyclerView.OnScrollListener {

    public static final int STATE_SHOW = 4097;
    public static final int STATE_HIDE = 4098;

    private LoadMoreListener scrollingListener;

    public void setScrollingListener(LoadMoreListener listener) {
        scrollingListener = listener;
    }

    public void onLoadMore() {
    }

    public void onLoadComplete() {
    }

    public void onScrollUp() {
    }

    public void onScrollDown() {
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // A positive dy means the content moved up, that is, the user is going further down the
        // list.
        if (dy > 0) {
            onScrollDown();
            if (scrollingListener != null) {
                scrollingListener.onScrolling(STATE_HIDE);
            }
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            // Only LinearLayoutManager and its subclasses are checked. The check runs on every
            // downward step while the last row is visible, so several onLoadMore calls can arrive
            // before a new page loads.
            if (manager instanceof LinearLayoutManager
                    && ((LinearLayoutManager) manager).findLastVisibleItemPosition() >= manager.getItemCount() - 1) {
                onLoadMore();
            }
        } else if (dy < 0) {
            onScrollUp();
            if (scrollingListener != null) {
                scrollingListener.onScrolling(STATE_SHOW);
            }
        }
    }
}
