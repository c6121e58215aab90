/*
 * Receives the whole recent-chats snapshot on each change and remembers, per chat group, the time
 * of the last message seen. A notification goes out only when that time differs from the
 * remembered one and the group is not the chat open in MessageActivity. The map lives as long as
 * this listener, so the first snapshot notifies for every chat that is not open.
 */
package com.leo.privacyshare.session;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.leo.privacyshare.chat.MessageActivity;
import com.leo.privacyshare.chat.model.RecentChatModel;

import java.util.HashMap;
import java.util.Map;

// Shows a notification for each chat message that reached the signed-in user while its chat was
// not on screen, once a message.
final class IncomingChatListener implements ValueEventListener {
    private final Map<String, Long> shown = new HashMap<>();

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        for (DataSnapshot chat : dataSnapshot.getChildren()) {
            RecentChatModel model = RecentChatModel.fromMap(chat.getKey(), (Map) chat.getValue());
            // The time is stored even for the open chat, so leaving that chat brings no
            // notification for a message already there.
            Long last = shown.put(model.getGroupId(), model.getTime());
            if (!model.getGroupId().equals(MessageActivity.getOpenChatId())
                    && (last == null || last != model.getTime())) {
                ChatSessionManager.showNotification(model);
            }
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
