/*
 * Shows a full-screen popup of share icons at the bottom of the screen and passes icon taps to a
 * ShareListener. The constructor inflates the menu and always adds the share_facebook and
 * share_more items. It adds the share_whatapp item only when its package is installed, so the icon
 * row can differ between devices. show() displays the popup and slides the container in.
 * hideWithAnimation() slides the container out and dismisses the popup only when that animation
 * ends; Back key releases and content taps also lead to it or to onClick.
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.leo.basesecret.R;
import com.leo.privacyshare.App;
import com.leo.privacyshare.utils.AppUtil;

public final class ShareMenu implements View.OnClickListener {
    /**
     * The application context from the App singleton, so inflating views and loading animations do
     * not depend on any Activity.
     */
    private Context context;
    private PopupWindow popup;
    private View contentView;
    private View anchor;
    private ShareListener listener;
    private LinearLayout iconContainer;
    private View container;

    public ShareMenu(View anchor) {
        this.anchor = anchor;
        context = App.getInstance().getApplicationContext();
        contentView = LayoutInflater.from(context).inflate(R.layout.menu_share, null);
        // The popup fills the screen, and the final true makes it focusable so the key listener
        // set below can receive Back.
        popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                true);
        container = contentView.findViewById(R.id.container);
        iconContainer = (LinearLayout) contentView.findViewById(R.id.icon_container);
        contentView.findViewById(R.id.share_facebook).setOnClickListener(this);
        if (AppUtil.isPackageInstalled(context, "com.whatsapp")) {
            LayoutInflater.from(context).inflate(R.layout.item_share_whatapp, iconContainer, true);
            iconContainer.findViewById(R.id.share_whatapp).setOnClickListener(this);
        }
        // The share_more item is inflated after the optional item, so it always sits last in the
        // icon row.
        LayoutInflater.from(context).inflate(R.layout.item_share_more, iconContainer, true);
        contentView.findViewById(R.id.share_more).setOnClickListener(this);

        popup.setAnimationStyle(R.style.PopupAlphaAnim);
        popup.setFocusable(true);
        contentView.setOnClickListener(this);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP means one Back press starts a single hide animation
                // rather than one for each down and up event.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        hideWithAnimation();
                    }
                }
                // Returning false leaves the key event unconsumed, so other handlers still receive
                // it.
                return false;
            }
        });
    }

    public final void show() {
        popup.update();
        // Gravity.BOTTOM with zero offsets puts the popup at the bottom of the screen; the anchor
        // only supplies the window it attaches to.
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.list_from_bottom);
        container.startAnimation(animation);
    }

    public final void hideWithAnimation() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.list_down_bottom);
        // The popup is dismissed in onAnimationEnd so the slide-down can play in full; dismissing
        // it first would remove the view before the animation is seen.
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                popup.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        container.startAnimation(animation);
    }

    public final boolean isShowing() {
        return popup.isShowing();
    }

    public final void setListener(ShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_bg:
                hideWithAnimation();
                break;
            case R.id.share_facebook:
                // With no listener set, each share tap does nothing. None of the share cases hides
                // the menu, so it stays open after a share tap.
                if (listener != null) {
                    listener.onFacebookShare();
                }
                break;
            case R.id.share_whatapp:
                if (listener != null) {
                    listener.onWhatsappShare();
                }
                break;
            case R.id.share_more:
                if (listener != null) {
                    listener.onMoreShare();
                }
                break;
        }
    }

    public interface ShareListener {
        void onFacebookShare();

        void onWhatsappShare();

        void onMoreShare();
    }
}
