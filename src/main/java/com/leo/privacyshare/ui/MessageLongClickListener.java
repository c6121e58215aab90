/*
 * Lets the notification list's adapter hand a long press to its screen by position.
 */
package com.leo.privacyshare.ui;

/**
 * A long press on a row of the notification list, with the row's position at that time.
 */
public interface MessageLongClickListener {
    void onItemLongClick(int position);
}
