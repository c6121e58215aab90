/*
 * A confirm-style dialog with main text, an optional scrolling subtitle, and left and right
 * buttons. By default both buttons share a listener that dismisses first and then reports the
 * index to the ClickCallback: 0 for left and 1 for right. Each button keeps its DialogInterface
 * listener in its view tag, and the set*ButtonListener methods replace that tag and the click
 * handler, which bypasses the ClickCallback unless the new listener calls it. Text setters ignore
 * null, and the *Res variants resolve strings through the application context before calling them.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.widget.RippleView;

public final class TipDialog extends BaseDialog {
    private TextView     mainText;
    private TextView     subtitleText;
    private RippleView   rightButton;
    private RippleView   leftButton;
    private TextView     rightButtonText;
    private TextView     leftButtonText;
    /**
     * Its padding is changed when a subtitle is set.
     */
    private LinearLayout textLayout;
    private Context      context;

    private ClickCallback listener;

    public TipDialog(Context context) {
        super(context, R.style.bt_dialog);
        this.context = context.getApplicationContext();
        View root = LayoutInflater.from(this.context).inflate(R.layout.dialog_tip, null);
        textLayout = (LinearLayout) root.findViewById(R.id.dlg_text_layout);
        mainText = (TextView) root.findViewById(R.id.dlg_main);
        subtitleText = (TextView) root.findViewById(R.id.dlg_subtitle);
        // Makes the subtitle scroll when its text is taller than the view.
        subtitleText.setMovementMethod(ScrollingMovementMethod.getInstance());
        rightButton = (RippleView) root.findViewById(R.id.rv_dialog_right_button);
        leftButton = (RippleView) root.findViewById(R.id.rv_dialog_left_button);
        leftButtonText = (TextView) root.findViewById(R.id.dlg_left_btn);
        rightButtonText = (TextView) root.findViewById(R.id.dlg_right_btn);

        DialogInterface.OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses before calling the callback, so the callback runs on a closed dialog
                // and can show another one.
                dialog.dismiss();

                if (listener != null) {
                    listener.onButtonClick(which);
                }
            }
        };

        // The constructor wires both buttons through the same setters that callers use, so a later
        // call replaces these defaults.
        setLeftButtonListener(clickListener);
        setRightButtonListener(clickListener);

        setContentView(root);
        setCanceledOnTouchOutside(true);
    }

    /**
     * A null string is ignored and the current text stays.
     */
    public void setMainText(String text) {
        if (text != null) {
            mainText.setText(text);
        }
    }

    public void setMainTextRes(@StringRes int text) {
        mainText.setText(text);
    }

    /**
     * Only non-null text shows the subtitle; the same call sets the layout's top and bottom
     * padding to dialog_tip_margin_low.
     */
    public void setSubtitle(String text) {
        if (text != null) {
            subtitleText.setText(text);
            subtitleText.setVisibility(View.VISIBLE);
            textLayout.setPadding(0,
                    context.getResources().getDimensionPixelSize(R.dimen.dialog_tip_margin_low), 0,
                    context.getResources().getDimensionPixelSize(R.dimen.dialog_tip_margin_low));
        }
    }

    public void setSubtitleRes(@StringRes int text) {
        setSubtitle(context.getString(text));
    }

    public void setLeftButtonTextRes(@StringRes int text) {
        setLeftButtonText(context.getResources().getString(text));
    }

    public void setRightButtonTextRes(@StringRes int text) {
        setRightButtonText(context.getResources().getString(text));
    }

    /**
     * Besides setting the text, this shows the left button and sets the right label's width to
     * MATCH_PARENT. Null text changes none of these.
     */
    public void setLeftButtonText(String text) {
        if (text != null) {
            leftButtonText.setText(text);
            leftButton.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = rightButtonText.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            rightButtonText.setLayoutParams(params);
        }
    }

    public void setRightButtonText(String text) {
        if (text != null) {
            rightButtonText.setText(text);
        }
    }

    /**
     * true installs a listener that consumes every back key event, so back cannot close the
     * dialog. false removes any key listener.
     */
    public void setBackKeyEnabled(boolean enabled) {
        if (enabled) {
            setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        } else {
            setOnKeyListener(null);
        }
    }

    public void setLeftButtonListener(DialogInterface.OnClickListener listener) {
        leftButton.setTag(listener);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener listener =
                        (DialogInterface.OnClickListener) leftButton.getTag();
                try {
                    // Left reports 0. An exception here is dropped without printing, while the
                    // right button prints its own.
                    listener.onClick(TipDialog.this, 0);
                } catch (Exception e) {
                }
            }
        });
    }

    public void setRightButtonListener(DialogInterface.OnClickListener listener) {
        rightButton.setTag(listener);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener listener =
                        (DialogInterface.OnClickListener) rightButton.getTag();
                try {
                    // Right reports 1; an exception is printed and otherwise ignored.
                    listener.onClick(TipDialog.this, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only the default button listeners call this callback, with 0 for left and 1 for right.
     */
    public void setListener(ClickCallback listener) {
        this.listener = listener;
    }

    public interface ClickCallback {
        public void onButtonClick(int index);
    }
}
