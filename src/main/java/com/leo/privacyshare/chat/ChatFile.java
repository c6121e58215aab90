/*
 * An immutable value of a title, body, link and creation time in millis, all set once in the
 * constructor; MessageActivity passes an empty link for its two entries.
 */
package com.leo.privacyshare.chat;

/**
 * One of the official messages a chat shows while it holds none of its own.
 */
public class ChatFile {

    private final String title;
    private final String content;
    private final String link;
    private final long createTime;

    public ChatFile(String title, String content, String link, long createTime) {
        this.title = title;
        this.content = content;
        this.link = link;
        this.createTime = createTime;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getLink() {
        return link;
    }

    public long getCreateTime() {
        return createTime;
    }
}
