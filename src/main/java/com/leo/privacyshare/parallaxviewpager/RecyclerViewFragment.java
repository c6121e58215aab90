/*
 * The list reports only deltas, so the fragment keeps its own running offset by summing each
 * onScrolled dy. It passes the new and old offsets, with x fixed at 0, to the host activity. The
 * host is checked on every event, so an activity that is not a ParallaxScrollListener gets
 * nothing.
 */
package com.leo.privacyshare.parallaxviewpager;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

/**
 * A page holding one list under a parallax header. setupRecyclerView reports the list's scroll
 * position to the host when it is a ParallaxScrollListener; adjustScroll lines the list up with
 * the header.
 */
public abstract class RecyclerViewFragment extends Fragment {

    protected int position;
    protected RecyclerView recyclerView;
    /**
     * Sum of every dy seen so far; for example, scrolls of 30 then -10 leave 20.
     */
    private int scrollY;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    protected void setupRecyclerView() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                int oldY = scrollY;
                scrollY += dy;
                if (getActivity() instanceof ParallaxScrollListener) {
                    ((ParallaxScrollListener) getActivity()).onRecyclerViewScroll(view, 0, scrollY, 0, oldY);
                }
            }
        });
    }

    protected abstract void adjustScroll(int y);
}
