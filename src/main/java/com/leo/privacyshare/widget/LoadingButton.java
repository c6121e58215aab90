/*
 * Builds a frame that holds a full-size centred text and a 28 dp spinner centred over it, and
 * switches between the two through setStatus. Both children are created in code, so the button
 * needs no layout, and the constructor leaves it in NORMAL. setEnabled also passes the state to
 * the text, so the text's colour state list can show the disabled look.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A button that shows a spinner in place of its text while its request runs (LOADING) and its
 * text otherwise (NORMAL).
 */
public class LoadingButton extends FrameLayout {

    public enum ButtonStatus {
        NORMAL, LOADING
    }

    private final TextView textView;
    private final ProgressBar progressBar;

    public LoadingButton(Context context) {
        this(context, null);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(16);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        // 28 dp in pixels, which is 56 at density 2.0.
        int size = (int) (28 * getResources().getDisplayMetrics().density);
        addView(progressBar, new LayoutParams(size, size, Gravity.CENTER));
        // Clickable makes the frame itself take taps and the pressed state.
        setClickable(true);
        setStatus(ButtonStatus.NORMAL);
    }

    public void setStatus(ButtonStatus status) {
        boolean loading = status == ButtonStatus.LOADING;
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        // The text becomes INVISIBLE rather than GONE, so it keeps its space in the layout while
        // the spinner shows.
        textView.setVisibility(loading ? INVISIBLE : VISIBLE);
    }

    public void setBtnText(String text) {
        textView.setText(text);
    }

    public void setBackGroud(int drawableRes) {
        setBackgroundResource(drawableRes);
    }

    /** colorRes: a colour or a colour state list resource. */
    public void setTextColor(int colorRes) {
        textView.setTextColor(getResources().getColorStateList(colorRes, getContext().getTheme()));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textView.setEnabled(enabled);
    }
}
