/*
 * Callbacks a list adapter calls with the row position; the long-press callback also passes the
 * pressed view.
 */
package com.leo.privacyshare.widget;

import android.view.View;

/**
 * Tap and long-press on a list row, reported with the row's adapter position.
 */
public interface ItemClickListener {
    void onItemClick(int position);

    void onItemLongClick(int position, View view);
}
