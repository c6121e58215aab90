/*
 * Value for one chat message, converted to and from a plain map with the keys senderId,
 * senderName, type, content and time. sendStatus is not written to the map, so a message read back
 * with fromMap always starts as STATUS_SENT.
 */
package com.leo.privacyshare.chat.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One chat message: its sender, type (1 text, 3 share or report, 6 ask for a base's code; the
 * content of 3 and 6 is JSON), time and, for the user's own messages, the send status.
 */
public class MessageInfo {

    public static final int TYPE_TEXT = 1;
    public static final int TYPE_SHARE = 3;
    public static final int TYPE_ASK_CODE = 6;

    public static final int STATUS_FAILED = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_SENDING = 2;

    private final String senderId;
    private final String senderName;
    private final int type;
    private final String content;
    private final long createTime;
    /**
     * The only mutable field; it starts as sent, so only outgoing messages need setSendStatus.
     */
    private int sendStatus = STATUS_SENT;

    public MessageInfo(String senderId, String senderName, int type, String content, long createTime) {
        this.senderId = senderId;
        this.senderName = senderName;
        this.type = type;
        this.content = content;
        this.createTime = createTime;
    }

    /** A message as the database keeps it. */
    public static MessageInfo fromMap(Map<?, ?> map) {
        // type and time are read through Number, so any boxed numeric type works, e.g. a type
        // stored as Long 3 gives 3. A missing type or time throws NullPointerException on
        // unboxing, and a non-string text field throws ClassCastException.
        return new MessageInfo((String) map.get("senderId"), (String) map.get("senderName"),
                ((Number) map.get("type")).intValue(), (String) map.get("content"),
                ((Number) map.get("time")).longValue());
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("senderId", senderId);
        map.put("senderName", senderName);
        map.put("type", type);
        map.put("content", content);
        // Stored under the key time, not createTime; fromMap reads the same key.
        map.put("time", createTime);
        return map;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }
}
