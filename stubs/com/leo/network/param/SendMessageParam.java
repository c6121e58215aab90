/*
 * Stand-in for the xBase client library's parameter: a message to the user mUid, sent at mTs
 * (ms). mMessageType: 1 like, 2 save, 3 report.
 */
package com.leo.network.param;

import com.leo.network.model.MessageContent;

public class SendMessageParam {
    public String mUid;
    public long mTs;
    public int mMessageType;
    public MessageContent mContent;
}
