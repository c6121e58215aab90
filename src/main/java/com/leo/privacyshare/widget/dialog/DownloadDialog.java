/*
 * Download progress dialog with a ring progress bar and two buttons. Each button's handler is kept
 * in its RippleView tag and read at click time. Both tags hold one default handler that passes the
 * button index (0 left, 1 right) to the DownloadListener and then dismisses. Callers update the
 * ring through setProgress and can make Back keep the dialog open through setBackKeyDismissible.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.widget.RingProgressBar;
import com.leo.privacyshare.widget.RippleView;

public final class DownloadDialog extends BaseDialog {
    private DownloadListener listener;
    private Context context;
    private LinearLayout textLayout;
    private TextView mainView;
    private TextView leftButton;
    private TextView rightButton;
    private RingProgressBar progressBar;
    private RippleView leftRipple;
    private RippleView rightRipple;


    public DownloadDialog(Context context) {
        super(context, R.style.bt_dialog);
        // The application context is used only to inflate the layout.
        this.context = context.getApplicationContext();
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_download, null);
        textLayout = (LinearLayout) view.findViewById(R.id.dlg_text_layout);
        mainView = (TextView) view.findViewById(R.id.dlg_main);
        progressBar = (RingProgressBar) view.findViewById(R.id.ring_progress_bar);

        rightRipple = (RippleView) view.findViewById(R.id.rv_dialog_right_button);
        leftRipple = (RippleView) view.findViewById(R.id.rv_dialog_left_button);
        leftButton = (TextView) view.findViewById(R.id.dlg_left_btn);
        rightButton = (TextView) view.findViewById(R.id.dlg_right_btn);
        OnClickListener defaultHandler = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is read at click time, so setListener can be called any time before
                // the tap; with no listener set, a tap just dismisses.
                if (listener != null) {
                    listener.onButtonClick(which);
                }

                dialog.dismiss();
            }
        };
        // Both tags hold the same default handler, and only the index argument tells the two
        // buttons apart.
        leftRipple.setTag(defaultHandler);
        leftRipple.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OnClickListener
                        handler = (OnClickListener)
                        leftRipple.getTag();

                // Exceptions from the handler are caught and printed. If it throws before
                // dismissing, the dialog stays open.
                try {
                    handler.onClick(DownloadDialog.this, 0);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

            }
        });
        rightRipple.setTag(defaultHandler);
        rightRipple.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogInterface.OnClickListener
                        handler = (DialogInterface.OnClickListener)
                        rightRipple.getTag();

                try {
                    // Index 1 identifies the right button to the shared handler.
                    handler.onClick(DownloadDialog.this, 1);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

            }
        });
        this.setContentView(view);
        this.setCanceledOnTouchOutside(true);
    }

    public final void setRightButtonText(String text) {
        // A null text leaves the label as inflated.
        if (text != null) {
            rightButton.setText(text);
        }
    }

    public final void setBackKeyDismissible(boolean isDismissible) {
        // Each call replaces any earlier key listener, so the latest setting wins. Before the
        // first call, the dialog uses the platform's default Back handling.
        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // After this method is called with false, the dialog consumes Back instead
                // of passing it on; with true Back dismisses it.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return !isDismissible;
                }
                // Keys other than Back are never consumed here.
                return false;
            }
        });
    }

    public final void setProgress(int progress) {
        // Passes the value straight to the ring; any range limits are up to RingProgressBar.
        progressBar.setProgress(progress);
    }

    public final void setListener(DownloadDialog.DownloadListener listener) {
        this.listener = listener;
    }

    public interface DownloadListener {
        void onButtonClick(int which);
    }
}
