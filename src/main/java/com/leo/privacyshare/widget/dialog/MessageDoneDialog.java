/*
 * A one-button message dialog with a title, an optional subtitle, an icon view, and a bottom
 * label. The constructor installs a default button listener that just dismisses. setButtonListener
 * swaps in another DialogInterface listener, stores it in the button's tag, and calls it with
 * index 0 on click. Anything that listener throws is dropped without being printed.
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

public final class MessageDoneDialog extends BaseDialog {
    private TextView   titleView;
    private TextView subtitleView;
    private RippleView button;
    private TextView bottomButton;
    private Context    context;
    private ImageView iconView;
    /**
     * The listener currently installed on the button; it starts as null until the constructor sets
     * the default.
     */
    private OnClickListener listener=null;

    public MessageDoneDialog(Context context) {
        super(context, R.style.bt_dialog);
        this.context = context.getApplicationContext();
        View root = LayoutInflater.from(this.context).inflate(R.layout.dialog_message_single_done, null);
        titleView = (TextView) root.findViewById(R.id.dlg_title);
        subtitleView= (TextView) root.findViewById(R.id.dlg_subtitle);
        iconView= (ImageView) root.findViewById(R.id.dlg_icon);
        button = (RippleView) root.findViewById(R.id.rv_blue);
        bottomButton= (TextView) root.findViewById(R.id.dlg_bottom_btn);
        // The bottom label is shown unconditionally.
        bottomButton.setVisibility(View.VISIBLE);
        
        // listener is still null at this point in the constructor, so the dismissing default is
        // always installed.
        if(listener==null){
            setButtonListener(new OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        
        setContentView(root);
    }

    public void setTitle(String title) {
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.tips);
        }
    }
    
    public void setSubtitle(String text) {
        // A null subtitle keeps the existing text.
        if (text != null) {
        	subtitleView.setText(text);
        }
    }
    
    public void setBottomButtonText(String text){
    	bottomButton.setText(text);
    }

    /**
     * Replaces the default, so a custom listener must call dismiss itself if the dialog should
     * close.
     */
    public void setButtonListener(OnClickListener listener) {
    	this.listener=listener;
        button.setTag(listener);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               // Reads from the clicked view's tag, which is the button, so it gets the listener
               // stored just above.
               OnClickListener listener = (OnClickListener) v.getTag();
                try {
                    listener.onClick(MessageDoneDialog.this, 0);
                } catch (Exception e) {
                }
            }
        });
    }
}
