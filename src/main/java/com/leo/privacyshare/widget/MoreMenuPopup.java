/*
 * Full-screen action sheet that offers up to four actions: report, send message, delete, and
 * delete with upload ban. Which rows appear is decided by matching each string in items against
 * the app's own string resources, so the caller lists the labels it wants and any other string is
 * ignored. Each action runs the listener given for it and then closes the window without
 * animation. buildMenu() creates a new window every time, so after setItems() the methods act on
 * the new window and no longer reach one that was already showing.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.App;

import java.util.List;

public final class MoreMenuPopup implements View.OnClickListener {
    private View anchor;
    private List<String> items;
    private View contentLayout;
    private Context context;
    private View contentView;
    private PopupWindow popupWindow;
    private TextView reportView;
    private TextView messageView;
    private TextView deleteView;
    private TextView banUploadView;
    private View deleteLayout;
    private View reportLayout;
    private View messageLayout;
    private View banUploadLayout;
    private View container;
    private View.OnClickListener reportListener;
    private View.OnClickListener messageListener;
    private View.OnClickListener deleteListener;
    private View.OnClickListener banUploadListener;

    /**
     * items is a raw List, but its elements are read as Strings in buildMenu(). A listener may be
     * null only when its label is left out of items, because a shown row calls its listener
     * without a check.
     */
    public MoreMenuPopup(View v, List items, View.OnClickListener reportListener, View
            .OnClickListener messageListener, View.OnClickListener deleteListener, View.OnClickListener banUploadListener) {
        this.anchor = v;
        this.reportListener = reportListener;
        this.messageListener = messageListener;
        this.deleteListener = deleteListener;
        this.banUploadListener = banUploadListener;
        this.context = App.getInstance().getApplicationContext();
        this.items = items;
        buildMenu();
    }

    /**
     * Replaces the list and rebuilds the whole popup, views and window included.
     */
    public void setItems(List<String> items) {
        this.items = items;
        buildMenu();
    }

    private void buildMenu() {
        contentView = LayoutInflater.from(context).inflate(R.layout.menu_more, null);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        container = contentView.findViewById(R.id.container);
        reportView = (TextView) contentView.findViewById(R.id.report);
        deleteView = (TextView) contentView.findViewById(R.id.delete);
        messageView = (TextView) contentView.findViewById(R.id.message);
        banUploadView = (TextView) contentView.findViewById(R.id.ban_upload);

        reportLayout = contentView.findViewById(R.id.report_layout);
        deleteLayout = contentView.findViewById(R.id.delete_layout);
        messageLayout = contentView.findViewById(R.id.message_layout);
        banUploadLayout = contentView.findViewById(R.id.ban_upload_layout);

        // Every row starts hidden, so only labels found in items are shown; a label listed twice
        // just sets the same row visible again.
        reportLayout.setVisibility(View.GONE);
        messageLayout.setVisibility(View.GONE);
        deleteLayout.setVisibility(View.GONE);
        banUploadLayout.setVisibility(View.GONE);

        // With an empty list every row stays hidden and the sheet shows only its background.
        if (items.size() > 0) {
            for (String item : items) {
                // Exact equality against strings resolved for the current locale, so callers must
                // build items from the same resources.
                if (item.equals(App.getInstance().getString(R.string.report))) {
                    reportLayout.setVisibility(View.VISIBLE);
                } else if (item.equals(App.getInstance().getString(R.string.send_message))) {
                    messageLayout.setVisibility(View.VISIBLE);
                } else if (item.equals(App.getInstance().getString(R.string.delete))) {
                    deleteLayout.setVisibility(View.VISIBLE);
                } else if (item.equals(App.getInstance().getString(R.string.delete_and_uploadban))) {
                    banUploadLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        reportView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        messageView.setOnClickListener(this);
        banUploadView.setOnClickListener(this);

        popupWindow.setAnimationStyle(R.style.PopupAlphaAnim);

        popupWindow.setFocusable(true);
        // A backdrop tap goes to the same onClick switch; it closes the window through the menu_bg
        // case only if the layout gives contentView that id.
        contentView.setOnClickListener(this);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //此处重写物理键盘消失事件，也可使弹出层消失
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                return false;
            }
        });

    }

    /**
     * Shows the window, then slides only the container panel up.
     */
    public void show() {
        popupWindow.update();
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.list_from_bottom);
        container.startAnimation(animation);
    }

    /**
     * Closes at once, with no slide-down animation.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * The action listener runs before the window closes; clicks from ids not listed here do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_bg:
                popupWindow.dismiss();
                break;
            case R.id.report:
                reportListener.onClick(v);
                popupWindow.dismiss();
                break;
            case R.id.message:
                messageListener.onClick(v);
                popupWindow.dismiss();
                break;
            case R.id.delete:
                deleteListener.onClick(v);
                popupWindow.dismiss();
                break;
            case R.id.ban_upload:
                banUploadListener.onClick(v);
                popupWindow.dismiss();
                break;
        }
    }

}
