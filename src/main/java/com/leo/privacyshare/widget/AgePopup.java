/*
 * Full-screen bottom sheet for choosing one of four age options, numbered 1 to 4, which reports
 * the choice through AgeSelectListener. The constructor inflates the layout once and wires the
 * four option views, the backdrop and the back key. showAtIndex() highlights a preselected option,
 * shows the window at the bottom of the anchor's window and slides the content up. Picking an
 * option highlights it, reports its number and starts the slide-down animation; the window itself
 * closes only when that animation ends. Because the views persist, showing the same instance again
 * keeps the last highlight.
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

public final class AgePopup implements View.OnClickListener {

    private final String tag = AgePopup.class.getSimpleName();
    private View anchorView;
    private View contentView;
    /**
     * Inner panel that slides in and out; contentView around it fills the window and acts as the
     * backdrop.
     */
    private View contentLayout;
    private TextView titleView;
    private PopupWindow popupWindow;
    private Context context;
    private TextView firstAgeView;
    private TextView secondAgeView;
    private TextView thirdAgeView;
    private TextView fourAgeView;
    private AgeSelectListener listener;

    public interface AgeSelectListener {
        public void onAgeSelected(int age);
    }

    /**
     * The anchor only supplies the window for showAtLocation; inflation and animations use the
     * application context from App.
     */
    public AgePopup(View v) {
        this.anchorView = v;

        this.context = App.getInstance().getApplicationContext();
        contentView = LayoutInflater.from(context).inflate(R.layout.choose_age_pop, null);
        contentLayout = contentView.findViewById(R.id.content_layout);

        // Both sides MATCH_PARENT, so taps outside the choices land on contentView, which closes the
        // sheet.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        titleView = (TextView) contentView.findViewById(R.id.title_tv);
        popupWindow.setAnimationStyle(R.style.PopupAlphaAnim);

        firstAgeView = (TextView) contentView.findViewById(R.id.first_age);
        firstAgeView.setOnClickListener(this);
        secondAgeView = (TextView) contentView.findViewById(R.id.sec_age);
        secondAgeView.setOnClickListener(this);
        thirdAgeView = (TextView) contentView.findViewById(R.id.thr_age);
        thirdAgeView.setOnClickListener(this);

        fourAgeView = (TextView) contentView.findViewById(R.id.four_age);
        fourAgeView.setOnClickListener(this);

        popupWindow.setFocusable(true);

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Reacts on key-up only and starts the animated close; returning false leaves the event
        // unconsumed.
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
     * An index of 1 to 4 highlights that option; any other value, such as 0, keeps the current
     * highlight and still shows the sheet.
     */
    public void showAtIndex(int index) {
        switch (index) {
            case 1:
                selectAgeView(firstAgeView);
                break;
            case 2:
                selectAgeView(secondAgeView);
                break;
            case 3:
                selectAgeView(thirdAgeView);
                break;
            case 4:
                selectAgeView(fourAgeView);
                break;
            default:
                break;
        }
        popupWindow.update();
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        // Only contentLayout is animated, so the full-screen backdrop appears at once while the
        // panel slides up.
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.list_from_bottom);
        contentLayout.startAnimation(animation);
    }

    /**
     * popupWindow.dismiss() runs only in onAnimationEnd, so the slide-down stays visible; until
     * then the window is still showing and still takes touches.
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

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Fires when the window really closes, which is after the slide-down animation has finished.
     */
    public void setDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }

    public void setSelectListener(AgeSelectListener listener) {
        this.listener = listener;
    }

    /**
     * setSelectListener must be called before an option is tapped, because listener is used here
     * without a null check. The order is highlight, report, then close; a click from any other id
     * skips to the close.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_age:
                selectAgeView(firstAgeView);
                listener.onAgeSelected(1);
                break;
            case R.id.sec_age:
                selectAgeView(secondAgeView);
                listener.onAgeSelected(2);
                break;
            case R.id.thr_age:
                selectAgeView(thirdAgeView);
                listener.onAgeSelected(3);
                break;
            case R.id.four_age:
                selectAgeView(fourAgeView);
                listener.onAgeSelected(4);
                break;
            default:
                break;
        }
        dismiss();
    }

    /**
     * Clears all four and then sets one, so at most one option is ever highlighted.
     */
    private void selectAgeView(TextView tv) {
        firstAgeView.setSelected(false);
        secondAgeView.setSelected(false);
        thirdAgeView.setSelected(false);
        fourAgeView.setSelected(false);
        tv.setSelected(true);
    }
}
