/*
 * Hosts the MessageFragment declared in its layout and implements the listener interface that
 * fragment requires of its activity.
 */
package com.leo.privacyshare.chat.message;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.leo.basesecret.R;
import com.leo.privacyshare.ui.activity.BaseFragmentActivity;

public class MessageListActivity extends BaseFragmentActivity implements MessageFragment.OnFragmentInteractionListener {
    private MessageFragment messageFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);

        FragmentManager fm = getSupportFragmentManager();
        // The lookup only works after setContentView, because the fragment comes from that layout.
        messageFragment = (MessageFragment) fm.findFragmentById(R.id.message_fragment);
        // Notifications the server got since the last fetch join the list as they arrive.
        MessageFetcher.Instance.fetch();
    }
}
