/*
 * Stand-in for the xBase client library's message body: who sent it and the base and file it is
 * about. mAssetType: 0 image, 1 video, 3 other.
 */
package com.leo.network.model;

import java.io.Serializable;

public class MessageContent implements Serializable {
    public String mUid;
    public String mName;
    public String mAvatar;
    public String mThumb;
    public String mBaseName;
    public String mBaseId;
    public String mReportReason;
    public String mFileId;
    public int mAssetType;
    public boolean isOwner;
}
