/*
 * Joins the added views and the base rows into one RecyclerView list. Positions below viewCount()
 * are added views, with headers first and then ads. All later positions are shifted down by
 * viewCount() and passed to SquareBaseAdapter. Each added view gets its own view type from its
 * index in typed, so onCreateViewHolder hands back that exact view instead of inflating one.
 * Adding a view calls notifyDataSetChanged because every base position moves.
 */
package com.leo.privacyshare.square;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.ui.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The discovery list: header views (the category grid), then ad views, then the base rows, which
 * SquareBaseAdapter draws. A tap on a base opens its screen.
 */
public class SquareListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** View types of the added views start here; lower ones are SquareBaseAdapter's. */
    private static final int TYPE_VIEW = 100;

    /**
     * Built over the same bases list this adapter uses for taps, so a position from its listener
     * indexes that list.
     */
    private final SquareBaseAdapter baseAdapter;
    private final List<View> headers = new ArrayList<>();
    private final List<View> ads = new ArrayList<>();
    /** Every added view, in the order added: its index gives its view type. */
    private final List<View> typed = new ArrayList<>();

    public SquareListAdapter(final Activity activity, final List<MyBaseBean> bases) {
        baseAdapter = new SquareBaseAdapter(bases);
        baseAdapter.setClickListener(new ItemClickListener<SquareBaseAdapter.SquareBaseViewHolder>() {
            @Override
            public void onItemClick(SquareBaseAdapter.SquareBaseViewHolder holder, int position) {
                Intent intent = new Intent(activity, BaseDetailActivity.class);
                // The tapped base is taken from bases by the position the base adapter reports and
                // is sent whole as extra "baseInfo".
                intent.putExtra("baseInfo", bases.get(position));
                activity.startActivity(intent);
            }
        });
    }

    public void addHeaderView(View view) {
        headers.add(view);
        typed.add(view);
        notifyDataSetChanged();
    }

    public void addAdView(View view) {
        ads.add(view);
        typed.add(view);
        notifyDataSetChanged();
    }

    private int viewCount() {
        return headers.size() + ads.size();
    }

    private View viewAt(int position) {
        // Headers come before ads. For example, with 2 headers, position 3 is ads.get(1).
        return position < headers.size() ? headers.get(position) : ads.get(position - headers.size());
    }

    @Override
    public int getItemCount() {
        return viewCount() + baseAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < viewCount()) {
            // indexOf finds the view's slot in typed. For example, if header A, then ad B, then
            // header C are added, typed is A,B,C; positions 0,1,2 show A,C,B with types
            // 100,102,101. A view added twice shares the type of its first slot.
            return TYPE_VIEW + typed.indexOf(viewAt(position));
        }
        // Base positions are shifted before delegating. For example, with 1 header and 1 ad,
        // position 2 is base row 0.
        return baseAdapter.getItemViewType(position - viewCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType >= TYPE_VIEW) {
            // The added view itself becomes the holder's item view, at full width and its own
            // height. Nothing is inflated for it.
            View view = typed.get(viewType - TYPE_VIEW);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(view) {
            };
        }
        return baseAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Added views are never bound here, so their content is whatever the code that added them
        // set.
        if (position >= viewCount()) {
            baseAdapter.onBindViewHolder(holder, position - viewCount());
        }
    }
}
