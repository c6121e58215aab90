/*
 * Names the three top-level Realtime Database paths the chat code builds its references from.
 */
package com.leo.privacyshare.chat;

/**
 * Where the chats live in the Realtime Database.
 */
public final class ChatConstants {

    /** {@code <path>/<uid>}: the account's one-device session, {uid, session}. */
    public static final String CHAT_REF_PATH = "chat_sessions";

    /** {@code <path>/<chat id>/<key>}: the messages of a chat, oldest first (MessageInfo). */
    public static final String CHAT_MESSAGES_PATH = "chat_messages";

    /** {@code <path>/<uid>/<chat id>}: the latest message each chat brought the user (RecentChatModel). */
    public static final String RECENT_CHATS_PATH = "recent_chats";

    /**
     * Holds only constants, so it is never instantiated.
     */
    private ChatConstants() {
    }
}
