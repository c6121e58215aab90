/*
 * A single callback that receives ScrollListener's STATE_SHOW or STATE_HIDE on each vertical
 * scroll step.
 */
package com.leo.privacyshare.widget.scroll;

/**
 * Told by a ScrollListener whether floating controls should show (4097, scrolling back up) or
 * get out of the way (4098, scrolling down).
 */
public interface LoadMoreListener {
    void onScrolling(int newState);
}
