/*
 * Finds its icon, description and button-text views once its XML children are inflated, and offers
 * setters by resource id plus a getter for the shown description. The lookups happen in
 * onFinishInflate, so the view must come from a layout that contains those ids before any setter
 * is used.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.basesecret.R;

/**
 * The empty/error state of a list (layout status_view): an icon, a description and a button
 * (error_option) with its text (error_btn_text).
 */
public class StatusView extends LinearLayout {

    private ImageView iconView;
    private TextView descView;
    private TextView buttonText;

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = (ImageView) findViewById(R.id.error_icon);
        descView = (TextView) findViewById(R.id.error_desc);
        buttonText = (TextView) findViewById(R.id.error_btn_text);
    }

    public void setIcon(int drawableRes) {
        iconView.setImageResource(drawableRes);
    }

    public void setDescription(int stringRes) {
        descView.setText(stringRes);
    }

    public void setStatusBtnText(int stringRes) {
        buttonText.setText(stringRes);
    }

    public String getErrorDesc() {
        // Returns the text now on screen, after resource lookup, so it reflects the last
        // setDescription call.
        return descView.getText().toString();
    }
}
