/*
 * Invite dialog with a title, a description and two buttons whose click actions the caller
 * supplies. Outside touches and Back do not close it. The close icon does, and the caller's button
 * listeners only close it if their own code dismisses it.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.basesecret.R;

public final class InviteDialog extends BaseDialog implements View.OnClickListener {
    private Context context;
    private TextView titleView;
    private TextView descView;
    private TextView leftButton;
    private TextView rightButton;
    private ImageView closeView;


    public InviteDialog(Context context) {
        super(context, R.style.bt_dialog);
        this.context = context.getApplicationContext();
        View view = LayoutInflater.from(this.context).inflate(R.layout.invite_dialog, null);
        titleView = (TextView) view.findViewById(R.id.title);
        descView = (TextView) view.findViewById(R.id.desc);
        leftButton = (TextView) view.findViewById(R.id.dlg_left_btn);
        rightButton = (TextView) view.findViewById(R.id.dlg_right_btn);
        closeView = (ImageView) view.findViewById(R.id.closed);
        closeView.setOnClickListener(this);
        setContentView(view);
        // Outside touches leave the dialog open, as does Back, which the key listener below
        // consumes.
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //返回true，消费掉该事件，该事件不会向外传递，false，反之
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * A null argument leaves that button's current listener in place, so one side can be set
     * without touching the other.
     */
    public final void setButtonListeners(View.OnClickListener leftBtnListener, View.OnClickListener rightBtnListener) {
        if (leftBtnListener != null) {
            leftButton.setOnClickListener(leftBtnListener);
        }
        if (rightBtnListener != null) {
            rightButton.setOnClickListener(rightBtnListener);
        }
    }

    @Override
    public final void onClick(View v) {
        // Only the close icon is registered with this listener, so no other id reaches here.
        if (v.getId() == R.id.closed) {
            this.dismiss();
        }

    }

    public final void setDesc(String desc) {
        descView.setText(desc);
    }

    public final void setTitle(String title) {
        titleView.setText(title);
    }

    public final void clearRightButtonText() {
        // Empties the right button's label; its listener and visibility stay as they were.
        rightButton.setText("");
    }
}
