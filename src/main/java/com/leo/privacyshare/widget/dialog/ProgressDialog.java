/*
 * Progress dialog with a title, a subtitle and a bottom button that cancels it. Callers can hide
 * the button through setBottomButtonVisible.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.leo.basesecret.R;

public final class ProgressDialog extends BaseDialog {
    private Context context;
    private TextView titleView;
    private TextView subtitleView;
    private TextView bottomButton;

    public ProgressDialog(Context context) {
        super(context, R.style.bt_dialog);
        this.context = context.getApplicationContext();
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_progress_circle, null);
        subtitleView = (TextView) view.findViewById(R.id.dlg_subtitle);
        titleView = (TextView) view.findViewById(R.id.dlg_title);
        bottomButton = (TextView) view.findViewById(R.id.dlg_bottom_btn);
        bottomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // cancel() is used instead of dismiss() so that any OnCancelListener set by the
                // caller is also notified before the dialog closes.
                ProgressDialog.this.cancel();
            }
        });
        this.setContentView(view);
    }

    public final void setSubtitle(String subtitle) {
        // A null title or subtitle is ignored, so the text from the layout stays.
        if (subtitle != null) {
            subtitleView.setText(subtitle);
        }

    }

    public final void setTitle(String title) {
        if (title != null) {
            titleView.setText(title);
        }

    }

    public final void setBottomButtonVisible(boolean isVisible) {
        // GONE removes the button from the layout instead of leaving a blank space.
        bottomButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
}
