/*
 * Fixes the page count at construction and returns it from getCount, leaving each page's fragment
 * and title to subclasses. The count cannot change afterwards.
 */
package com.leo.privacyshare.parallaxviewpager;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The pages under a parallax header: a fixed number of fragments, all kept alive (the pager's
 * offscreen limit is the same number). Subclasses give each page and its title.
 */
public abstract class ParallaxPagerAdapter extends FragmentPagerAdapter {

    private final int pageCount;

    public ParallaxPagerAdapter(FragmentManager fragmentManager, int pageCount) {
        super(fragmentManager);
        this.pageCount = pageCount;
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
