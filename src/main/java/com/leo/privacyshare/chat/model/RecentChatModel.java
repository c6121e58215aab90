/*
 * Value for the newest message in one chat, kept in storage as a map filed under the chat's id.
 * The group id is not in the map, so fromMap needs it passed separately. Being Serializable, it
 * can be put into a Bundle or an Intent extra as a whole.
 */
package com.leo.privacyshare.chat.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The latest message a chat brought a user: who sent it, what it was (type and content as in
 * MessageInfo) and when. The group id is the chat's id. The entry stays until the user sees the chat.
 */
public class RecentChatModel implements Serializable {

    private final String groupId;
    private final String senderId;
    private final String senderName;
    private final String lastMessage;
    private final int lastMessageType;
    private final long time;

    public RecentChatModel(String groupId, String senderId, String senderName, String lastMessage,
                           int lastMessageType, long time) {
        this.groupId = groupId;
        this.senderId = senderId;
        this.senderName = senderName;
        this.lastMessage = lastMessage;
        this.lastMessageType = lastMessageType;
        this.time = time;
    }

    /** An entry as the database keeps it under the chat's id. */
    public static RecentChatModel fromMap(String groupId, Map<?, ?> map) {
        // As in MessageInfo.fromMap, the numeric fields go through Number so any boxed type is
        // accepted, and a missing lastMessageType or time throws NullPointerException on unboxing.
        return new RecentChatModel(groupId, (String) map.get("senderId"), (String) map.get("senderName"),
                (String) map.get("lastMessage"), ((Number) map.get("lastMessageType")).intValue(),
                ((Number) map.get("time")).longValue());
    }

    /**
     * groupId is left out; the caller stores the map under it and passes it back to fromMap.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("senderId", senderId);
        map.put("senderName", senderName);
        map.put("lastMessage", lastMessage);
        map.put("lastMessageType", lastMessageType);
        map.put("time", time);
        return map;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public int getLastMessageType() {
        return lastMessageType;
    }

    public long getTime() {
        return time;
    }
}
