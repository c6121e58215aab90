/*
 * Full-screen sheet with two destinations for moving content: an album (private or public, set by
 * albumType) and the system gallery. A tap on either destination only calls MoveToListener with
 * the choice and leaves the sheet open. The back key, and the backdrop through the menu_bg case,
 * run a slide-down animation and close the window when it ends. After setAlbumType(), the type
 * passed to onAlbumSelected matches the label and icon the album row shows.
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.App;

public final class MoveToPopup implements View.OnClickListener {
    private View anchor;
    private Context context;
    private View contentView;
    private PopupWindow popupWindow;
    private View container;
    private MoveToListener listener;
    private TextView albumView;
    private TextView systemGalleryView;
    // 18: private album, 17: public album
    private int albumType = 18;

    /**
     * The anchor only supplies the window for showAtLocation; views and resources come from the
     * application context.
     */
    public MoveToPopup(View anchor) {
        this.anchor = anchor;
        this.context = App.getInstance().getApplicationContext();
        contentView = LayoutInflater.from(context).inflate(R.layout.menu_move_to, null);

        // MATCH_PARENT for both width and height, so the popup covers the window.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        container =  contentView.findViewById(R.id.container);
        // The ablum id is used as it stands in the layout and in onClick.
        albumView = (TextView) contentView.findViewById(R.id.ablum);
        albumView.setOnClickListener(this);
        systemGalleryView = (TextView) contentView.findViewById(R.id.system_gallery);
        systemGalleryView.setOnClickListener(this);
        popupWindow.setAnimationStyle(R.style.PopupAlphaAnim);

        popupWindow.setFocusable(true);
        // A backdrop tap goes to onClick, which closes the window only if the layout gives
        // contentView the menu_bg id.
        contentView.setOnClickListener(this);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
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
     * Shows the window at the bottom, then slides only the container panel up.
     */
    public void show() {
        popupWindow.update();
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.list_from_bottom);
        container.startAnimation(animation);
    }

    /**
     * popupWindow.dismiss() runs only when the slide-down ends, so the window stays up during the
     * animation.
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
        container.startAnimation(animation);
    }

    /**
     * Still returns true while the slide-down from dismiss() is playing.
     */
    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * onAlbumSelected receives the current albumType, 17 or 18.
     */
    public interface MoveToListener {
        void onAlbumSelected(int attr);
        void onSystemGallerySelected();
    }

    public void setListener(MoveToListener listener) {
        this.listener = listener;
    }

    /**
     * Any value other than 17 or 18 throws before anything changes, so the earlier type and row
     * stay as they were. For example, 17 sets the base_album text and the move_to_public icon.
     */
    public void setAlbumType(int attribute) {
        if (attribute != 18
                && attribute != 17) {
            throw new IllegalArgumentException("LeoMoveToPop setAttribute attribute must be ATTRIBUTE_PRIVATE_ALBUM or ATTRIBUTE_PUBLIC_ALBUM.");
        }
        this.albumType = attribute;
        if (this.albumType == 18) {
            albumView.setText(R.string.private_album);
            Drawable drawable = context.getResources().getDrawable(R.drawable.move_to_private);
            /// 这一步必须要做,否则不会显示.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
            albumView.setCompoundDrawables(null, drawable, null, null);
        } else {
            albumView.setText(R.string.base_album);
            Drawable drawable = context.getResources().getDrawable(R.drawable.move_to_public);
            /// 这一步必须要做,否则不会显示.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
            albumView.setCompoundDrawables(null, drawable, null, null);
        }
    }

    /**
     * With no listener a destination tap returns and does nothing. Destination taps never close
     * the sheet; the listener must call dismiss() if it should close.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_bg:
                dismiss();
                break;
            case R.id.ablum:
                if (listener == null) return;
                listener.onAlbumSelected(albumType);
                break;
            case R.id.system_gallery:
                if (listener == null) return;
                listener.onSystemGallerySelected();
                break;
        }
    }
}
