/*
 * Builds a vertical bar by inflating common_title_bar into itself and keeping references to its
 * back image, title, option image, option text and bottom line. Screens then set it up through the
 * setters. The back image starts with a listener that calls onBackPressed on the hosting Activity,
 * and setBackViewListener replaces that listener outright. The option image and the option text
 * share one listener, so a screen that shows both tells them apart by the clicked view.
 */
package com.leo.privacyshare.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.basesecret.R;

/**
 * The title bar of the app's screens: a back arrow (it closes the screen unless a listener is
 * set), a title, an option image or option text, and a divider line under it.
 */
public class CommonTitleBar extends LinearLayout {

    private ImageView backView;
    private TextView titleView;
    private ImageView optionImage;
    private TextView optionText;
    private View divider;

    public CommonTitleBar(Context context) {
        this(context, null);
    }

    public CommonTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // attachToRoot true makes the layout's views children of this bar, so the findViewById
        // calls below search inside it. The layout must contain every id looked up, because each
        // setter uses its field without a null check.
        LayoutInflater.from(context).inflate(R.layout.common_title_bar, this, true);
        backView = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        optionImage = (ImageView) findViewById(R.id.tv_option_image_content);
        optionText = (TextView) findViewById(R.id.tv_option_text);
        divider = findViewById(R.id.bottom_line);
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A context that only wraps an Activity fails this check, and the tap then does
                // nothing instead of failing a cast.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
            }
        });
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleColor(int colorRes) {
        // colorRes is a colour resource id, not a colour value; an ARGB int passed here would be
        // looked up as a resource id.
        titleView.setTextColor(getResources().getColor(colorRes));
    }

    public void setOptionImage(int resId) {
        optionImage.setImageResource(resId);
        // Setting an image also makes it visible, so a screen does not need a separate visibility
        // call to show the option image.
        optionImage.setVisibility(VISIBLE);
    }

    public void setOptionImageVisibility(int visibility) {
        optionImage.setVisibility(visibility);
    }

    public TextView getOptionText() {
        return optionText;
    }

    public void setOptionTextVisibility(int visibility) {
        optionText.setVisibility(visibility);
    }

    /**
     * The listener hears taps on the option image and the option text.
     */
    public void setOptionListener(OnClickListener listener) {
        optionImage.setOnClickListener(listener);
        optionText.setOnClickListener(listener);
    }

    public void setBackViewListener(OnClickListener listener) {
        backView.setOnClickListener(listener);
    }

    public void setBackArrowImg(int resId) {
        backView.setImageResource(resId);
    }

    public void useWhiteBack() {
        backView.setImageResource(R.drawable.back_white);
    }

    public View getDivider() {
        return divider;
    }
}
