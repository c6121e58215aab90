/*
 * Keeps the message list in step with the chat's node through one value listener that rebuilds the
 * list on every change, then appends locally failed messages after the stored ones. Sending pushes
 * a message map under the chat and overwrites the other user's recent-chat entry with it; offline
 * messages go to failed instead. The static openChatId is set in onResume and cleared in onPause,
 * so while the screen is in front each change also clears this user's own recent entry and
 * notification.
 */
package com.leo.privacyshare.chat;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.leo.basesecret.R;
import com.leo.privacyshare.AppSettings;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.chat.message.MessageAdapter;
import com.leo.privacyshare.chat.model.MessageInfo;
import com.leo.privacyshare.chat.model.RecentChatModel;
import com.leo.privacyshare.session.ChatSessionManager;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtil;
import com.leo.privacyshare.widget.CommonTitleBar;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The conversation of the signed-in user with another one, kept in the Realtime Database under
 * the pair's chat id. It shows their messages (the official ones while there are none), sends
 * text, and on opening sends the ask-for-code request (extra_is_askcode) or the report of a file
 * (extra_is_report). A message that can't go out (no network) stays with a fail icon that sends
 * it again. Each message sent is left for the other user under RECENT_CHATS_PATH, where their
 * ChatSessionManager notices it.
 * <p>
 * Extras: extra_uid and extra_nickname (the other user; from a notification, extra_from 4, they
 * come from extra_chat, a RecentChatModel), extra_base_id, extra_base_name and extra_is_file_id
 * (what a request or report is about), extra_from (2 member page, 3 a file, 4 a notification).
 * extra_avatar and extra_is_admin come too; nothing on this screen shows them.
 */
public class MessageActivity extends BaseActivity implements View.OnClickListener, MessageAdapter.OnItemClickListener {

    /**
     * Static, so only one chat counts as open at a time, and other code can ask for it through
     * getOpenChatId.
     */
    private static String openChatId;

    private final List<MessageInfo> messages = new ArrayList<>();
    /**
     * Holds messages that could not be sent; they are kept apart because each database change
     * clears and refills messages.
     */
    private final List<MessageInfo> failed = new ArrayList<>();
    private final List<ChatFile> files = new ArrayList<>();
    private String userId;
    private String userName;
    private String otherId;
    private String chatId;
    private DatabaseReference chatRef;
    private MessageAdapter adapter;
    private RecyclerView listView;
    private EditText inputView;

    private final ValueEventListener chatListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // The snapshot holds the whole chat, so the list is rebuilt from scratch rather than
            // patched.
            messages.clear();
            for (DataSnapshot child : snapshot.getChildren()) {
                messages.add(MessageInfo.fromMap((Map) child.getValue()));
            }
            // Failed messages go after the stored ones, so they stay visible at the end until
            // resent.
            messages.addAll(failed);
            showLatest();
            // Only while this screen is resumed; changes that arrive while it is paused leave the
            // user's recent entry in place.
            if (chatId.equals(openChatId)) {
                markSeen();
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    /** The id of the chat on screen, or null. */
    public static String getOpenChatId() {
        return openChatId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        Intent intent = getIntent();
        String otherName;
        // A notification supplies the other user through a RecentChatModel; otherwise the plain
        // extras do.
        RecentChatModel chat = (RecentChatModel) intent.getSerializableExtra("extra_chat");
        if (chat != null) {
            otherId = chat.getSenderId();
            otherName = chat.getSenderName();
        } else {
            otherId = intent.getStringExtra("extra_uid");
            otherName = intent.getStringExtra("extra_nickname");
        }
        userId = AccountManager.getInstance().getUserId();
        userName = AccountManager.getInstance().getUserInfo().getNickName();
        // Both the message path and the recent entries are keyed by this id.
        chatId = ChatSessionManager.generateChatId(userId, otherId);

        ((CommonTitleBar) findViewById(R.id.layout_title_bar)).setTitle(otherName);
        long now = System.currentTimeMillis();
        // Both official entries get the same time, the moment the screen is created.
        files.add(new ChatFile(getString(R.string.chat_official_title1), getString(R.string.chat_official_content1), "", now));
        files.add(new ChatFile(getString(R.string.chat_official_title2), getString(R.string.chat_official_content2), "", now));
        adapter = new MessageAdapter(messages, files, this, otherName);
        adapter.setOnItemClickListener(this);
        listView = (RecyclerView) findViewById(R.id.message_list);
        listView.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                // The rows are inflated without a parent: let them span the list's width.
                return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        listView.setAdapter(adapter);
        inputView = (EditText) findViewById(R.id.message_input);
        findViewById(R.id.message_send).setOnClickListener(this);

        chatRef = FirebaseDatabase.getInstance().getReference().child(ChatConstants.CHAT_MESSAGES_PATH).child(chatId);
        // The listener stays attached until onDestroy, so the list keeps updating while the screen
        // is paused.
        chatRef.addValueEventListener(chatListener);

        // Runs only on first creation: a recreated activity has a saved state and does not send
        // the request or report again.
        if (savedInstanceState == null) {
            String baseId = intent.getStringExtra("extra_base_id");
            String baseName = intent.getStringExtra("extra_base_name");
            try {
                if (intent.getBooleanExtra("extra_is_askcode", false)) {
                    send(MessageInfo.TYPE_ASK_CODE, new JSONObject().put("baseId", baseId).put("basename", baseName));
                }
                if (intent.getBooleanExtra("extra_is_report", false)) {
                    send(MessageInfo.TYPE_SHARE, new JSONObject().put("report_content", getString(R.string.chat_report_content))
                            .put("baseId", baseId).put("fileId", intent.getStringExtra("extra_is_file_id")).put("baseName", baseName));
                }
            } catch (JSONException e) {
                // JSONObject.put throws only for a null key or a non-finite number, and neither
                // occurs here, so this is not expected.
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before markSeen, so listener changes that arrive from now on also mark the chat
        // seen.
        openChatId = chatId;
        markSeen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        openChatId = null;
    }

    @Override
    protected void onDestroy() {
        // Detaching before the activity goes away means no snapshot reaches a destroyed screen.
        chatRef.removeEventListener(chatListener);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Blank or whitespace-only input sends nothing and leaves the field as it is.
        String text = inputView.getText().toString().trim();
        if (!text.isEmpty()) {
            inputView.setText("");
            send(MessageInfo.TYPE_TEXT, text);
        }
    }

    /** The fail icon: the message goes out again. */
    @Override
    public void onItemClick(int position) {
        // The position is used as an index into messages.
        send(messages.get(position));
    }

    private void send(int type, Object content) {
        // A JSONObject content becomes its JSON text; createTime comes from this device's clock.
        send(new MessageInfo(userId, userName, type, content.toString(), System.currentTimeMillis()));
    }

    private void send(MessageInfo message) {
        // Removed first so a resent message leaves failed; if it fails again, it is added back
        // below.
        failed.remove(message);
        // A resent message is already in the list, so it isn't added twice.
        if (!messages.contains(message)) {
            messages.add(message);
        }
        if (NetworkUtil.isConnected()) {
            // Shown as sending until the chat's listener brings it back stored.
            message.setSendStatus(MessageInfo.STATUS_SENDING);
            // push() gives a new child key, so each send, including a resend, stores a new entry.
            chatRef.push().setValue(message.toMap());
            // The other user's entry for this chat is overwritten, so it holds the latest message
            // rather than a list.
            recentRef(otherId).setValue(new RecentChatModel(chatId, userId, userName, message.getContent(),
                    message.getType(), message.getCreateTime()).toMap());
        } else {
            message.setSendStatus(MessageInfo.STATUS_FAILED);
            failed.add(message);
            ToastUtil.show(R.string.network_error);
        }
        // Runs in both branches, so the fail icon or the sending state shows at once.
        showLatest();
    }

    private void showLatest() {
        adapter.notifyDataSetChanged();
        if (adapter.getItemCount() > 0) {
            // Scrolls to the last item; this is skipped when the adapter has none.
            listView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /** What the chat brought the user is seen: its entry and notification go. */
    private void markSeen() {
        // Setting null deletes this user's entry for the chat; the notification cancelled next is
        // the one whose id is chatId parsed as a decimal int.
        recentRef(userId).setValue(null);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Integer.parseInt(chatId));
        AppSettings.getInstance().clearNotification(chatId);
    }

    private DatabaseReference recentRef(String uid) {
        return FirebaseDatabase.getInstance().getReference().child(ChatConstants.RECENT_CHATS_PATH).child(uid).child(chatId);
    }
}
