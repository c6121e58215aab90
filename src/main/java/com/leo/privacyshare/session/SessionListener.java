/*
 * Handles each value of the user's node under the chat root, which
 * ChatSessionManager.startListening writes and watches. It logs out, cancels notifications and
 * shows a toast only when the stored uid is the current user and the stored session differs from
 * the local one.
 */
package com.leo.privacyshare.session;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.leo.basesecret.R;
import com.leo.privacyshare.App;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

// Logs the user out when the same account is signed in with another session.
final class SessionListener implements ValueEventListener {
    final ChatSessionManager manager;

    SessionListener(ChatSessionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Expects the map of uid and session written by startListening.
        Map<String, Object> user = (HashMap)dataSnapshot.getValue();
        String storedSession = (String)user.get("session");
        String uid = (String)user.get("uid");
        if (uid.equals(AccountManager.getInstance().getUserInfo().getUserId())) {
            if (!storedSession.equals(AppSettings.getInstance().getSessionId())) {
                AccountManager.getInstance().logout();
               App.getInstance().cancelNotifications();
                ToastUtil.show(R.string.account_login_repeat);
            }
        }
    }

    /**
     * Cancellation is ignored, so the session check simply stops.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
