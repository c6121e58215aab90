/*
 * Stand-in for the xBase client library's model of a message the server keeps for its recipient
 * (mUid). mMessageType: 1 like, 2 save, 3 report.
 */
package com.leo.network.model;

import java.io.Serializable;

public class MessageBean implements Serializable {
    public String mId;
    public String mSenderId;
    public String mUid;
    public long mTs;
    public int mMessageType;
    public MessageContent mContent;
}
