/*
 * Shows a popup menu of up to three file actions near the bottom of the screen and passes taps to
 * an AddFileMenuListener. show() inflates either a caller-supplied layout or the default one. It
 * wires each item so the menu closes first and then the matching listener method runs, and it
 * places the window bgHeight dp up from the bottom of root. The popup field is the shared state:
 * show() returns early while it is showing, and dismiss() clears it so the next show() builds a
 * new window. On any close, the passed view is rotated back to 0 degrees and onDismiss is
 * reported.
 */
package com.leo.privacyshare.widget;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.App;
import com.leo.privacyshare.utils.AppUtil;

public final class AddFileMenu {

    /**
     * May be null; every callback checks it first, so with no listener an item tap only closes the
     * menu.
     */
    AddFileMenuListener listener;

    private TextView newFolderView;
    private Activity activity;
    private int state = 0;
    LayoutPopupWindow popup;

    public interface AddFileMenuListener {
        void onDisplay();

        void onDismiss();

        void firstItemAction();

        void secondItemAction();

        void thirdItemAction();
    }

    /**
     * A resId above 0 selects a custom layout, whose root must be a LinearLayout holding hide_pic
     * and hide_vid; new_folder is optional. bgHeight is in dp and goes through AppUtil.dpToPx
     * before it is used as the bottom offset.
     */
    public final void show(Activity activity, View root, final View view,
                           int resId, int bgHeight) {
        // A window closed by an outside touch is not showing but is still referenced here, so it
        // is dropped and a new one is built below.
        if (popup != null) {
            if (popup.isShowing()) {
                return;
            } else {
                popup = null;
            }
        }
        this.activity = activity;
        // Always true here, since the block above either returned or set popup to null.
        if (popup == null) {
            LayoutInflater inflater = LayoutInflater.from(App.getInstance());
            LinearLayout menuView;
            if (resId > 0) {
                menuView = (LinearLayout) inflater.inflate(resId, null);
            } else {
                menuView = (LinearLayout) inflater.inflate(R.layout.add_file_menu, null);
            }
            new LinearLayoutManager(this.activity)
                    .setOrientation(LinearLayoutManager.HORIZONTAL);
            TextView hidePic = (TextView) menuView.findViewById(R.id.hide_pic);
            hidePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing first leaves popup null before the listener runs, so the listener
                    // can call show() again and get a new menu.
                    AddFileMenu.this.dismiss();
                    if (listener == null) return;
                    listener.firstItemAction();
                }
            });
            TextView hideVid = (TextView) menuView.findViewById(R.id.hide_vid);
            hideVid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddFileMenu.this.dismiss();
                    if (listener == null) return;
                    listener.secondItemAction();
                }
            });
            // When the layout has no new_folder view this is null, and no third action is wired.
            newFolderView = (TextView) menuView.findViewById(R.id.new_folder);
            if (newFolderView != null) {
                newFolderView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AddFileMenu.this.dismiss();
                        if (listener == null) return;
                        listener.thirdItemAction();
                    }
                });
            }

            // Focusable and outside-touchable, so an outside touch can close it; that path still
            // runs the dismiss listener but leaves popup set, which the check at the top of show()
            // handles.
            popup = new LayoutPopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popup.setFocusable(true);
            popup.setOutsideTouchable(true);

        }
        popup.update();
        popup.setAnimationStyle(R.style.PopupListAnim);
        // With BOTTOM gravity, the y offset lifts the menu that many pixels above the bottom edge
        // of root's window.
        popup.showAtLocation(root, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, AppUtil.dpToPx(this.activity, bgHeight));
        if (listener != null) {
            listener.onDisplay();
        }

        // Runs on every close (item tap, dismiss() or outside touch) and animates view's rotation
        // back to 0 over 300 ms before reporting onDismiss.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                view.animate().rotation(0F).setDuration(300L).start();
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }


    /**
     * Does nothing when no popup exists; otherwise it closes the window and clears the field so
     * that show() rebuilds it.
     */
    public final void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    public final void setListener(AddFileMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Acts on the view from the most recent show(), so it has to be called after show() has
     * inflated a layout that contains new_folder.
     */
    public final void showNewFolder() {
        newFolderView.setVisibility(View.VISIBLE);
    }
}
