/*
 * Full-screen grid of icon-and-label actions that slides up from the bottom of the anchor's
 * window. setItems() supplies the MenuItem list and the item-click listener and attaches the
 * adapter, so no cell appears unless it is called before show(). The adapter reads the current
 * items field on each call and inflates a new cell every time, without reusing convertView. A tap
 * on the backdrop or the back key closes the window at once.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.leo.basesecret.R;

import java.util.ArrayList;
import java.util.List;

public final class MorePopup {

    private Context context;
    private View anchor;
    /**
     * One grid cell: iconResId is a drawable resource drawn above the label text.
     */
    public static final class MenuItem {
        public int iconResId;
        public String label;
    }
    private PopupWindow popupWindow;
    private View contentView;
    private LeoGridView gridView;

    private List<MenuItem> items = new ArrayList<>();

    /**
     * Unlike the other popups here, this one uses the caller's context to inflate views and load
     * resources.
     */
    public MorePopup(View anchor, Context context) {
        this.anchor = anchor;
        this.context = context;
        contentView = LayoutInflater.from(this.context).inflate(R.layout.more_menu_pop, null);

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        gridView = (LeoGridView) contentView.findViewById(R.id.grid_menu);


        // Created here but attached to the grid only in setItems().
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Inflates a new cell on every call, even when convertView could be reused.
                View view = LayoutInflater.from(MorePopup.this.context).inflate(R.layout.menu_item, null);
                TextView textView = (TextView) view.findViewById(R.id.menu_item);
                textView.setText(items.get(position).label);
                // iconResId must name a real drawable resource, or the resource lookup fails.
                Drawable drawable = MorePopup.this.context.getResources().getDrawable(items.get(position).iconResId);
                /// 这一步必须要做,否则不会显示.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
                // Puts the icon in the top slot, above the label text.
                textView.setCompoundDrawables(null, drawable, null, null);

                return view;
            }
        };

        popupWindow.setAnimationStyle(R.style.PopupAlphaAnim);

        popupWindow.setFocusable(true);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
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

    public void show() {
        popupWindow.update();
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.list_from_bottom);
        gridView.startAnimation(animation);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * Assigned in the constructor and attached to the grid in setItems().
     */
    private BaseAdapter adapter;

    /**
     * Caps the grid at three columns: 5 items give 3 columns in two rows (3 then 2), and 2 items
     * give 2 columns in one row. The listener receives positions into this list.
     */
    public void setItems(List<MenuItem> items, AdapterView.OnItemClickListener listener) {
        this.items = items;
        if (items.size() > 3) {
            gridView.setNumColumns(3);
        } else {
            gridView.setNumColumns(items.size());
        }
        // Setting the adapter again makes the grid read the new list.
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(listener);
    }
}
