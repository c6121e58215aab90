/*
 * A generic row-tap callback, typed to the adapter's own holder class so listeners need no cast.
 */
package com.leo.privacyshare.ui;

import android.support.v7.widget.RecyclerView;

/**
 * Hears a tap on a list row: the row's holder and its position.
 */
public interface ItemClickListener<VH extends RecyclerView.ViewHolder> {
    void onItemClick(VH holder, int position);
}
