/*
 * Builds one equal-width TextView tab per adapter page inside a LinearLayout strip, and keeps the
 * strip's selected index, tab colors and underline in step with the ViewPager. setViewPager hooks
 * a page listener that highlights the selected page and then forwards every callback to the
 * listener given through setOnPageChangeListener; that field is read on each call, so it may be
 * set before or after. A tab tap only calls setCurrentItem, and the highlight then arrives through
 * onPageSelected. The adapter must be on the pager before setViewPager, or updateTabStrip must be
 * called once it is.
 */
package com.leo.privacyshare.basedetail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.utils.AppUtil;

/**
 * A row of tabs over a ViewPager, one per page and titled by its adapter; a tap shows the page
 * and the page shown is underlined. The title listener may restyle each tab's view whenever
 * it is highlighted or not; updateTabStrip() takes the adapter's titles again.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface OnPageTitleChangedListener {
        void onPageTitleChanged(View view, boolean highlight, int position);
    }

    private final TabStrip strip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private OnPageTitleChangedListener titleListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Filling the viewport makes the strip at least as wide as this view, so the weight-1 tabs
        // share that width.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        strip = new TabStrip(context);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setOnPageTitleChangedListener(OnPageTitleChangedListener listener) {
        titleListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Highlighting before forwarding means the outer listener sees the tabs already
                // restyled.
                highlight(position);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
        // Builds the tabs at once; with no adapter yet, the strip stays empty.
        updateTabStrip();
    }

    /**
     * Makes the tabs again from the adapter's page titles.
     */
    public void updateTabStrip() {
        // Old tabs go first, so calling this again after the adapter's count or titles change
        // leaves no stale tabs.
        strip.removeAllViews();
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        int padding = AppUtil.dpToPx(getContext(), 12);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            strip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // The pager's current page gets the highlight, so a rebuilt strip keeps showing the page
        // on screen.
        highlight(viewPager.getCurrentItem());
    }

    private void highlight(int selected) {
        // TabStrip.onDraw reads this index to place the underline.
        strip.selected = selected;
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            tab.setSelected(i == selected);
            ((TextView) tab).setTextColor(getResources().getColor(i == selected ? R.color.c8 : R.color.c9));
            if (titleListener != null) {
                // Called for every tab on each change, selected or not, so the listener can both
                // apply and undo its styling.
                titleListener.onPageTitleChanged(tab, i == selected, i);
            }
        }
        // The underline is drawn in onDraw, so the strip must redraw after the index changes.
        strip.invalidate();
    }

    /** The tabs, with a line under the selected one. */
    private static final class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int lineHeight;
        int selected;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this lets the underline be drawn.
            setWillNotDraw(false);
            paint.setColor(context.getResources().getColor(R.color.c8));
            lineHeight = AppUtil.dpToPx(context, 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // getChildAt returns null when the index has no tab, as with an empty strip, so
            // nothing is drawn then.
            View tab = getChildAt(selected);
            if (tab != null) {
                canvas.drawRect(tab.getLeft(), getHeight() - lineHeight, tab.getRight(), getHeight(), paint);
            }
        }
    }
}
