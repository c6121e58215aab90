/*
 * A one-button information dialog with a title and a thumbnail image that callers fill through
 * getThumbView. The button's DialogInterface listener lives in its view tag; on click it reports
 * index 0 to the optional ClickCallback and then dismisses. Tapping outside also cancels the
 * dialog.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.basesecret.R;
import com.leo.privacyshare.widget.RippleView;

public final class InfoDialog extends BaseDialog {
    private TextView   titleView;
    private RippleView button;
    private Context    context;
    private ImageView  thumbView;
    private ClickCallback listener;

    public InfoDialog(Context context) {
        super(context, R.style.bt_dialog);
        this.context = context.getApplicationContext();
        View root = LayoutInflater.from(this.context).inflate(R.layout.base_info_layout, null);
        titleView = (TextView) root.findViewById(R.id.dlg_title);
        button = (RippleView) root.findViewById(R.id.rv_dialog_right_button);
        thumbView = (ImageView) root.findViewById(R.id.base_thumb);

        // Stored in the tag and fetched at click time, so replacing the tag replaces this
        // behaviour.
        button.setTag(new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener!=null){
                    listener.onButtonClick(which);
                }
                // Dismisses whether or not a callback is set.
                dialog.dismiss();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener listener =
                        (DialogInterface.OnClickListener) button.getTag();
                try {
                    // This dialog has one button, so the index is always 0.
                    listener.onClick(InfoDialog.this, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        setContentView(root);
        setCanceledOnTouchOutside(true);
    }

    /**
     * A null title shows the tips string resource.
     */
    public void setTitle(String title) {
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.tips);
        }
    }

    /**
     * The dialog never sets an image itself; callers load one into this view.
     */
    public ImageView getThumbView() {
        return thumbView;
    }
    
    public void setListener(ClickCallback listener){
        this.listener=listener;
    }

    public interface ClickCallback {
        public void onButtonClick(int index);
    }
}
