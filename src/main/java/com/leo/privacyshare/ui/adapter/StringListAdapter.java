/*
 * A ListView or Spinner adapter over the caller's list, with each row being string_list_item's
 * TextView. A null list shows no rows.
 */
package com.leo.privacyshare.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.leo.basesecret.R;

import java.util.List;

/**
 * One text row per string, laid out with the gravity the caller gives. getItem returns the
 * row's string.
 */
public class StringListAdapter extends BaseAdapter {
    private final List<String> items;
    private final int gravity;

    public StringListAdapter(List<String> items, int gravity) {
        this.items = items;
        this.gravity = gravity;
    }

    @Override
    public int getCount() {
        // With a null list the count is 0, so the widget asks for no rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout's root must be a TextView, because recycled views are cast directly.
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.string_list_item, parent, false);
            // Gravity is set only when a row is made. Recycled rows already have it, since every
            // row uses the same value.
            textView.setGravity(gravity);
        }
        textView.setText(items.get(position));
        return textView;
    }
}
