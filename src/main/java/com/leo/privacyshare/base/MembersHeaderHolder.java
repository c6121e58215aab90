/*
 * Holds the header row of the members list: it exposes the avatar view for the adapter to fill,
 * and turns taps on the send button into a call on whatever listener the adapter has set; with no
 * listener set, taps do nothing.
 */
package com.leo.privacyshare.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.leo.basesecret.R;

public class MembersHeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private static final String TAG = MembersHeaderHolder.class.getSimpleName();
    private Button sendButton;
    /**
     * Package-private so the adapter can load the member's avatar into it when binding.
     */
    ImageView userIcon;

    private OnSendMessageListener listener = null;

    public final void setListener(OnSendMessageListener listener) {
        this.listener = listener;
    }

    interface OnSendMessageListener {
        void onSendMessage();
    }

    public MembersHeaderHolder(View v) {
        super(v);
        userIcon = (ImageView) v.findViewById(R.id.user_icon);
        sendButton = (Button) v.findViewById(R.id.send_message);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onSendMessage();
        }
    }

}
