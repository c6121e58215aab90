/*
 * A single-line text-entry dialog with a title and two buttons, both of which report to one
 * ClickCallback. The layout is inflated once in the constructor and its views are cached in
 * fields. Each button keeps a shared DialogInterface.OnClickListener in its view tag and reads it
 * back on click, passing 0 for the left button and 1 for the right. A TextWatcher switches the
 * right button label's enabled state on whether the trimmed input is empty. The dialog never
 * dismisses itself, so the callback must do that.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.widget.RippleView;

public final class EditDialog extends BaseDialog {
    private TextView     titleView;
    private EditText     inputBox;
    private RippleView   rightRipple;
    private RippleView   leftRipple;
    private TextView     rightText;
    private TextView     leftText;
    /**
     * Holds the application context from the constructor argument, and the layout is inflated with
     * it.
     */
    private Context      context;
    private ClickCallback listener;

    public EditDialog(Context context) {
        super(context, R.style.bt_dialog);
        this.context = context.getApplicationContext();
        // With a null parent, nothing is attached here; the root is placed by setContentView at
        // the end of the constructor.
        View root = LayoutInflater.from(this.context).inflate(R.layout.edit_dialog_alarm, null);
        titleView = (TextView) root.findViewById(R.id.dlg_title);
        inputBox = (EditText) root.findViewById(R.id.input_box);
        // textWatcher is a field initializer, and field initializers run before the constructor
        // body, so it is already assigned at this point.
        inputBox.addTextChangedListener(textWatcher);
        rightRipple = (RippleView) root.findViewById(R.id.rv_dialog_right_button);
        leftRipple = (RippleView) root.findViewById(R.id.rv_dialog_left_button);
        leftText = (TextView) root.findViewById(R.id.dlg_left_btn);
        rightText = (TextView) root.findViewById(R.id.dlg_right_btn);

        // One instance serves both buttons, and the which value tells them apart. It does not
        // dismiss, unlike the handlers in GenderDialog and InfoDialog.
        DialogInterface.OnClickListener clickListener =
                new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback is optional; while it is null, button clicks do nothing
                        // visible.
                        if (listener != null) {
                            listener.onButtonClick(which);
                        }
                    }
                };
        // The listener is fetched from the tag at click time rather than captured, so a later
        // setTag on this view changes what a click does.
        leftRipple.setTag(clickListener);
        leftRipple.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener listener =
                        (DialogInterface.OnClickListener) leftRipple.getTag();
                // Anything the callback throws is caught and printed here.
                try {
                    listener.onClick(EditDialog.this, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        rightRipple.setTag(clickListener);
        rightRipple.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener listener =
                        (DialogInterface.OnClickListener) rightRipple.getTag();
                try {
                    // The right button reports index 1, the left index 0.
                    listener.onClick(EditDialog.this, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        setContentView(root);
    }

    /**
     * A null title falls back to the tips string resource instead of clearing the text.
     */
    public void setTitle(String title) {
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.tips);
        }
    }

    public void resetHint(int index) {
        inputBox.setHint(R.string.input_text_hint);
    }

    /**
     * The height is in pixels. The cast assumes the input box sits in a LinearLayout; any other
     * parent makes it throw ClassCastException.
     */
    public void setInputHeight(int height) {
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) inputBox.getLayoutParams();
        params.height = height;
    }

    public void setListener(ClickCallback listener) {
        this.listener = listener;
    }

    /**
     * Callers read the entered text from the returned view; the dialog itself never passes the
     * text to the callback.
     */
    public EditText getInputBox() {
        return inputBox;
    }

    /**
     * Fires on every edit. For example, "   " trims to length 0 and disables the right label,
     * while " a " trims to length 1 and enables it. Until the first edit, the label keeps whatever
     * state the layout gave it.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            if (inputBox.getText().toString().trim().length() > 0) {
                rightText.setEnabled(true);
            } else {
                rightText.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * The index is 0 for the left button and 1 for the right button.
     */
    public interface ClickCallback {
        public void onButtonClick(int index);
    }
}
