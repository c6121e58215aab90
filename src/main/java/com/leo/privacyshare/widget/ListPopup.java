/*
 * Dropdown list of strings that opens below an anchor view with its right edge lined up with the
 * anchor's, and reports taps through a caller-supplied AdapterView.OnItemClickListener. The
 * constructor builds the window and adapter once, and showAsDropDown(width) sets the width on each
 * call. Item taps do not close the window; the caller's listener decides whether to call
 * dismiss().
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.leo.basesecret.R;
import com.leo.privacyshare.App;
import com.leo.privacyshare.ui.adapter.StringListAdapter;

import java.util.List;

public class ListPopup {

    private final String tag = ListPopup.class.getSimpleName();
    private View anchor;
    private View contentView;
    private PopupWindow popupWindow;
    private Context context;
    private List<String> items;
    private ListView listView;
    private StringListAdapter adapter;

    public ListPopup(View v, List<String> items) {
        this.anchor = v;
        // Kept by reference and handed to the adapter as it is.
        this.items = items;
        this.context = App.getInstance().getApplicationContext();
        contentView = LayoutInflater.from(context).inflate(R.layout.pop_dialog, null);

        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        listView = (ListView) contentView.findViewById(R.id.menu_list);
        adapter = new StringListAdapter(this.items, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        listView.setAdapter(adapter);
        popupWindow.setAnimationStyle(R.style.PopupAlphaAnim);

        // An outside-touchable window with a non-null background closes on touches outside it; on
        // older platform versions PopupWindow only does this when a background is set.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.update();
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
     * The x offset lines up the right edges: with an anchor 300 px wide and width 200, x is 100,
     * so the list spans 100 to 300 under the anchor. A popup wider than the anchor gets a negative
     * offset and extends to the left.
     */
    public void showAsDropDown(int width) {
        popupWindow.update();
        popupWindow.setWidth(width);
        popupWindow.showAsDropDown(anchor, anchor.getWidth()-width, 0);

    }

    /**
     * Closes at once, with no animation.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void setDismissListener(PopupWindow.OnDismissListener l) {
        popupWindow.setOnDismissListener(l);
    }
}
