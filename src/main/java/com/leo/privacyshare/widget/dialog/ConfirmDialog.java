/*
 * Two-button confirmation dialog with a title and a scrollable subtitle. Each button's
 * DialogInterface.OnClickListener is stored as the tag of its RippleView and read on every click.
 * The constructor puts one default handler on both buttons; it reports the button index (0 left, 1
 * right) to the ActionDialogListener and then dismisses. Replacing a handler through
 * setLeftButtonListener or setRightButtonListener bypasses that default. The ActionDialogListener
 * is then no longer called for that button, and dismissing becomes the new handler's job.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.widget.RippleView;

public final class ConfirmDialog extends BaseDialog {

    private Context context;
    private TextView titleView;
    private TextView subtitleView;
    private TextView leftButton;
    private TextView rightButton;
    private RippleView leftRipple;
    private RippleView rightRipple;
    private ActionDialogListener listener;

    public ConfirmDialog(Context context) {
        super(context, R.style.bt_dialog);
        // The application context is used only to inflate the layout.
        this.context = context.getApplicationContext();

        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_alarm, null);
        titleView = (TextView) view.findViewById(R.id.dlg_title);
        subtitleView = (TextView) view.findViewById(R.id.dlg_subtitle);
        // Lets long subtitle text scroll inside its TextView instead of making the dialog taller.
        subtitleView.setMovementMethod(ScrollingMovementMethod.getInstance());
        rightRipple = (RippleView) view.findViewById(R.id.rv_dialog_right_button);
        leftRipple = (RippleView) view.findViewById(R.id.rv_dialog_left_button);
        leftButton = (TextView) view.findViewById(R.id.dlg_left_btn);
        rightButton = (TextView) view.findViewById(R.id.dlg_right_btn);
        // The listener field is read when a button is clicked, so setListener works whether it is
        // called before or after the dialog is built.
        OnClickListener defaultHandler = new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(which);
                }

                dialog.dismiss();
            }
        };
        this.setLeftButtonListener(defaultHandler);
        this.setRightButtonListener(defaultHandler);
        this.setContentView(view);
        this.setCanceledOnTouchOutside(true);
    }

    public final void setTitle(String title) {
        // A null title falls back to the R.string.tips resource. The other text setters ignore
        // null and keep the current text.
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.tips);
        }

    }

    public final void setSubtitle(String subtitle) {
        if (subtitle != null) {
            subtitleView.setText(subtitle);
        }

    }

    public final void setLeftButtonText(String text) {
        if (text != null) {
            leftButton.setText(text);
        }

    }

    public final void setRightButtonText(String text) {
        if (text != null) {
            rightButton.setText(text);
        }

    }

    public final void setLeftButtonListener(android.content.DialogInterface.OnClickListener listener) {
        // The handler is read from the tag at click time, so calling this again swaps the handler
        // without registering a new click listener.
        leftRipple.setTag(listener);
        leftRipple.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                android.content.DialogInterface.OnClickListener
                        handler = (android.content.DialogInterface.OnClickListener)
                        leftRipple.getTag();

                // Any exception from the handler is absorbed, including the NullPointerException
                // from a null handler. The click then has no effect and the dialog stays open.
                try {
                    handler.onClick(ConfirmDialog.this, 0);
                } catch (Exception ignored) {
                }

            }
        });
    }

    public final void setRightButtonListener(android.content.DialogInterface.OnClickListener listener) {
        rightRipple.setTag(listener);
        rightRipple.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                android.content.DialogInterface.OnClickListener
                        handler = (android.content.DialogInterface.OnClickListener)
                        rightRipple.getTag();

                try {
                    handler.onClick(ConfirmDialog.this, 1);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

            }
        });
    }

    public final void setListener(ConfirmDialog.ActionDialogListener listener) {
        this.listener = listener;
    }

    public final void hideLeftButton(boolean hide) {
        // Hides both the label and its ripple wrapper; GONE also frees the space they took.
        leftButton.setVisibility(hide ? View.GONE : View.VISIBLE);
        leftRipple.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * 设置右侧按钮的尺寸
     *
     * @param width  宽度
     * @param height 高度
     */
    public final void setRightRippleSize(float width, float height) {
        // The cast needs the ripple's parent to be a LinearLayout. Float sizes are truncated to
        // whole pixels, so 120.7 becomes 120.
        LinearLayout.LayoutParams rightButtonLayoutParam = (LinearLayout.LayoutParams)
                rightRipple.getLayoutParams();
        rightButtonLayoutParam.height = (int) height;
        rightButtonLayoutParam.width = (int) width;
        rightRipple.setLayoutParams(rightButtonLayoutParam);
    }

    public interface ActionDialogListener {
        void onClick(int which);
    }
}
