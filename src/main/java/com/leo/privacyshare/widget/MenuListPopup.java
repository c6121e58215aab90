/*
 * Full-screen sheet with an optional title and a centred list of strings that slides up from the
 * bottom of the anchor's window. A tap on the backdrop or the back key runs a slide-down animation
 * and closes the window when it ends. List item taps go only to the caller's OnItemClickListener,
 * which has to call dismiss() itself if the sheet should close. The window and adapter are built
 * once in the constructor, so show() can be called again on the same instance.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.App;
import com.leo.privacyshare.ui.adapter.StringListAdapter;

import java.util.List;

public class MenuListPopup {

    private final String tag = MenuListPopup.class.getSimpleName();
    private View anchor;
    private View contentView;
    /**
     * Panel that slides; contentView around it fills the window and takes backdrop taps.
     */
    private View contentLayout;
    private TextView titleView;
    private PopupWindow popupWindow;
    private Context context;
    /**
     * Kept by reference and shared with the adapter.
     */
    private List<String> items;
    private ListView listView;
    private StringListAdapter adapter;

    public MenuListPopup(View v, List<String> items) {
        this.anchor = v;
        this.items = items;
        this.context = App.getInstance().getApplicationContext();
        contentView = LayoutInflater.from(context).inflate(R.layout.menu_list, null);
        contentLayout =  contentView.findViewById(R.id.content_layout);

        // Both sides MATCH_PARENT, so taps outside the list land on contentView, which dismisses.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        listView = (ListView) contentView.findViewById(R.id.menu_list);
        titleView = (TextView) contentView.findViewById(R.id.title_tv);
        // Gravity.CENTER is passed to the adapter for the rows, unlike ListPopup, which passes
        // left and vertical-centre alignment.
        adapter = new StringListAdapter(this.items, Gravity.CENTER);
        listView.setAdapter(adapter);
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


    /**
     * Shows the window at the bottom of the anchor's window, then slides only the inner panel up.
     */
    public void show() {
        popupWindow.update();
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.list_from_bottom);
        contentLayout.startAnimation(animation);
    }

    /**
     * The window stays up, and isShowing on it stays true, until the slide-down ends and
     * onAnimationEnd closes it.
     */
    public void dismiss() {
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.list_down_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                popupWindow.dismiss();
            }
        });
        contentLayout.startAnimation(animation);
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    /**
     * Called once the window really closes, after the slide-down animation.
     */
    public void setDismissListener(PopupWindow.OnDismissListener l) {
        popupWindow.setOnDismissListener(l);
    }

    /**
     * Makes title_tv visible as well as setting its text; without this call the title keeps the
     * visibility the layout gives it.
     */
    public void setTitle(String title) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }
}
