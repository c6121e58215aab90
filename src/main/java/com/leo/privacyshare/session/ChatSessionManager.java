/*
 * Keeps the signed-in user's chat presence in Firebase Realtime Database. startListening writes
 * the user's uid and current session id under the chat root. It then watches that same node
 * through SessionListener and the user's recent-chats node through IncomingChatListener;
 * stopListening removes both. Another sign-in of the same account overwrites that node with its
 * own session, so the watcher on the older device sees a different session. The static helpers
 * build a chat id that is the same for either order of the pair, and post a notification that
 * opens a chat on top of the home screen.
 */
package com.leo.privacyshare.session;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.leo.basesecret.R;
import com.leo.privacyshare.App;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.chat.ChatConstants;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.chat.model.RecentChatModel;
import com.leo.privacyshare.ui.activity.HomeActivity;
import com.leo.privacyshare.utils.Logger;
import com.leo.privacyshare.utils.RichTextBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public enum  ChatSessionManager {
    Instance;
    /**
     * Root of the per-user chat nodes; kept synced so its data stays in the local cache while the
     * app runs.
     */
    private DatabaseReference chatRef;

    /**
     * Both listeners are non-null only between startListening and stopListening.
     */
    private ValueEventListener sessionListener;

    private ValueEventListener incomingListener;

    private final static String TAG = ChatSessionManager.class.getSimpleName();

    ChatSessionManager() {
        chatRef = FirebaseDatabase.getInstance().getReference().child(ChatConstants.CHAT_REF_PATH);
        chatRef.keepSynced(true);

        // .info/connected is the database client's own connection flag; its changes are only
        // logged.
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    Logger.debug(TAG, "connected");
                } else {
                    Logger.debug(TAG, "disconnected");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
            }
        });
    }

    public void startListening() {
        Map<String, Object> user = new HashMap<>();
        user.put("uid", AccountManager.getInstance().getUserInfo().getUserId());
        user.put("session", AppSettings.getInstance().getSessionId());
        DatabaseReference userRef = chatRef.child(AccountManager.getInstance().getUserInfo().getUserId());
        // The write comes before the listener is added, so the first value it sees already holds
        // this device's session.
        userRef.setValue(user);

        sessionListener = new SessionListener(this);
        DatabaseReference childRef = chatRef.child(AccountManager.getInstance().getUserInfo().getUserId());
        // Listens on the node just written; another device writing a different session there
        // triggers a logout in SessionListener.
        childRef.addValueEventListener(sessionListener);

        incomingListener = new IncomingChatListener();
        FirebaseDatabase.getInstance().getReference().child(ChatConstants.RECENT_CHATS_PATH)
                .child(AccountManager.getInstance().getUserInfo().getUserId()).addValueEventListener(incomingListener);
    }

    public void stopListening() {
        // The null check makes a second call, or one made before startListening, do nothing. The
        // references are rebuilt from the current user id, so this must run before that id
        // changes.
        if (sessionListener != null) {
            DatabaseReference childRef = chatRef.child(AccountManager.getInstance().getUserInfo().getUserId());
            childRef.removeEventListener(sessionListener);
            sessionListener = null;
            FirebaseDatabase.getInstance().getReference().child(ChatConstants.RECENT_CHATS_PATH)
                    .child(AccountManager.getInstance().getUserInfo().getUserId()).removeEventListener(incomingListener);
            incomingListener = null;
        }
    }

    // Same id for both users regardless of argument order.
    public static String generateChatId(String userA, String userB) {
        String chatId;
        // For users "a" and "b", either argument order yields "b&a" before hashing.
        if (userA.compareTo(userB) > 0) {
            chatId = String.format("%s&%s", userA, userB);
        } else {
            chatId = String.format("%s&%s", userB, userA);
        }
        // Only the decimal String.hashCode of the joined pair is returned, so ids may be negative.
        chatId = String.valueOf(chatId.hashCode());
        return chatId;
    }


    public static void showNotification(RecentChatModel chatModel) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getInstance().getApplicationContext());
        builder.setContentTitle(chatModel.getSenderName());
        // Type 1 is shown as is, and types 3 and 5 are parsed as JSON; other types, or text that
        // fails to parse, leave the notification without body text.
        switch (chatModel.getLastMessageType()) {
            case 1:
                builder.setContentText(chatModel.getLastMessage());
                break;

            case 3:
                try {
                    JSONObject shareObj = new JSONObject(chatModel.getLastMessage());
                    String text = shareObj.optString("report_content");
                    builder.setContentText(RichTextBuilder.build(text).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 5:
                try {
                    JSONObject rebuttalObj = new JSONObject(chatModel.getLastMessage());
                    builder.setContentText(rebuttalObj.optString("content"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_launcher);

        Intent home = new Intent(App.getInstance().getApplicationContext(), HomeActivity.class);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        home.putExtra("choose_tab", 2);

        Intent chat = new Intent(App.getInstance().getApplicationContext(), MessageActivity.class);
        chat.putExtra("extra_from", 4);
        chat.putExtra("extra_chat", chatModel);
        chat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A two-intent stack: home, with choose_tab 2, clears the task and MessageActivity opens
        // above it, so Back from the chat lands on home.
        Intent[] intents = {home, chat};
        PendingIntent pi = PendingIntent.getActivities(App.getInstance().getApplicationContext(),
                Integer.parseInt(chatModel.getGroupId()), intents, 0);

        builder.setContentIntent(pi);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setSmallIcon(R.drawable.ic_launcher);
        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager)App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(Integer.parseInt(chatModel.getGroupId()), notification);
        AppSettings.getInstance().addNotificationId(chatModel.getGroupId());
    }
}
