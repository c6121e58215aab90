/*
 * Counts the caller's list plus one footer row when a footer layout is set. Positions inside the
 * list get the member type and the one after them gets the footer type, and creation and binding
 * follow that type. Subclasses only build and bind member holders; the footer is inflated here and
 * never bound. The list is held by reference, so changes to it appear only after a notify call.
 */
package com.leo.privacyshare.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A list of members with an optional footer row under them (setFooterLayout, 0 for none).
 * Subclasses make and bind the member rows; the list given stays the adapter's data.
 */
public abstract class CommonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_MEMBER = 0;
    private static final int TYPE_FOOTER = 1;

    private final List<?> items;
    private int footerLayout;

    public CommonAdapter(List<?> items) {
        this.items = items;
    }

    protected abstract void bindMember(RecyclerView.ViewHolder holder, Object item, int position);

    public abstract RecyclerView.ViewHolder createMemberHolder(ViewGroup parent);

    public void setFooterLayout(int layoutRes) {
        footerLayout = layoutRes;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With 3 items and a footer the count is 4, and position 3 is the footer. A footerLayout
        // of 0 means there is no footer row.
        return items.size() + (footerLayout != 0 ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? TYPE_MEMBER : TYPE_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_MEMBER) {
            return createMemberHolder(parent);
        }
        View footer = LayoutInflater.from(parent.getContext()).inflate(footerLayout, parent, false);
        // ViewHolder is abstract, so an empty anonymous subclass wraps the footer view.
        return new RecyclerView.ViewHolder(footer) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_MEMBER) {
            bindMember(holder, items.get(position), position);
        }
    }
}
