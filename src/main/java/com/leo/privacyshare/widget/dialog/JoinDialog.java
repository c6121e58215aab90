/*
 * A two-button choice dialog with a drop button and a join button. Both share one DialogInterface
 * listener stored in their view tags, which forwards the index to the ClickCallback: 0 for drop
 * and 1 for join. The listener does not dismiss, so the dialog stays open after a click unless the
 * callback closes it or the user taps outside.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.leo.basesecret.R;

public final class JoinDialog extends BaseDialog {
    private LinearLayout dropButton;
    private LinearLayout joinButton;
    private Context      context;
    private ClickCallback listener;

    public JoinDialog(Context context) {
        super(context, R.style.bt_dialog);
        this.context = context.getApplicationContext();
        View root = LayoutInflater.from(this.context).inflate(R.layout.join_dialog_layout, null);
        dropButton = (LinearLayout) root.findViewById(R.id.drop_button);
        joinButton = (LinearLayout) root.findViewById(R.id.join_button);

        // Forwards only. Unlike InfoDialog and GenderDialog, it does not dismiss the dialog.
        DialogInterface.OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no callback set, clicks have no effect.
                if (listener != null) {
                    listener.onButtonClick(which);
                }
            }
        };

        dropButton.setTag(clickListener);
        dropButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener listener =
                        (DialogInterface.OnClickListener) dropButton.getTag();
                try {
                    // Drop is index 0.
                    listener.onClick(JoinDialog.this, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        joinButton.setTag(clickListener);
        joinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener listener =
                        (DialogInterface.OnClickListener) joinButton.getTag();
                try {
                    // Join is index 1.
                    listener.onClick(JoinDialog.this, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        setContentView(root);
        // Tapping outside is the only built-in way this class closes the dialog.
        setCanceledOnTouchOutside(true);
    }

    public void setListener(ClickCallback listener) {
        this.listener = listener;
    }

    public interface ClickCallback {
        public void onButtonClick(int index);
    }
}
