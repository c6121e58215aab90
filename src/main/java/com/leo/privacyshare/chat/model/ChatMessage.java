/*
 * Immutable value for one stored notification, built by MessageRepository both when a message is
 * saved and when rows are read back. The sender, base and file getters read straight through to
 * the held MessageContent, so they reflect any later change made to that object.
 */
package com.leo.privacyshare.chat.model;

import com.leo.network.model.MessageContent;

/**
 * One notification kept on this device: another user liked (msgType 1), saved (2) or reported (3)
 * one of the signed-in user's files. id is the local row id (newer rows have larger ids);
 * readStatus 0 is unread. The sender, base and file come from the server's message content.
 */
public class ChatMessage {

    /**
     * The local _id: MessageRepository pages by it (loadMoreMessages, getReadMessages,
     * getNextMessage) and deletes by it.
     */
    private final long id;
    private final int msgType;
    /**
     * Fixed at construction: marking rows read in the database does not change objects already
     * built.
     */
    private final int readStatus;
    private final long time;
    /**
     * Never null for objects MessageRepository builds: save substitutes an empty MessageContent
     * when the server sent none, and query always creates one.
     */
    private final MessageContent content;

    public ChatMessage(long id, int msgType, int readStatus, long time, MessageContent content) {
        this.id = id;
        this.msgType = msgType;
        this.readStatus = readStatus;
        this.time = time;
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public int getMsgType() {
        return msgType;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public long getTime() {
        return time;
    }

    public String getmUserId() {
        // Like the other string getters below apart from getmNickName, this may return null when
        // the server left the field out.
        return content.mUid;
    }

    /** Never null: a sender who has not chosen a name yet has "". */
    public String getmNickName() {
        return content.mName == null ? "" : content.mName;
    }

    public String getmUserImg() {
        return content.mAvatar;
    }

    public String getmThumbnail() {
        return content.mThumb;
    }

    /** 0 image, 1 video, 3 other. */
    public int getmAssetType() {
        return content.mAssetType;
    }

    /** Whether the sender manages the base. */
    public boolean isOwner() {
        return content.isOwner;
    }

    public String getBaseId() {
        return content.mBaseId;
    }

    public String getBaseName() {
        return content.mBaseName;
    }

    public String getFileId() {
        return content.mFileId;
    }

    public String getReportContent() {
        return content.mReportReason;
    }
}
