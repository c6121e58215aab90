/*
 * Two callbacks, one per kind of scrolling view, each given the new and old offsets. Only the
 * ScrollView form also gets the largest possible scroll offset.
 */
package com.leo.privacyshare.parallaxviewpager;

import android.support.v7.widget.RecyclerView;
import android.widget.ScrollView;

/**
 * Hears how far a page's list has scrolled, so a host with a parallax header can follow it.
 */
public interface ParallaxScrollListener {
    void onScrollViewScroll(ScrollView scrollView, int x, int y, int oldX, int oldY, int maxScrollY);

    void onRecyclerViewScroll(RecyclerView recyclerView, int x, int y, int oldX, int oldY);
}
