/*
 * Stand-in for the xBase client library's parameter: a file sent to the server (mPath), for a
 * base (mBaseId) or as the avatar. mType: 0 image, 1 video, 3 gif. mThumbPath is optional.
 */
package com.leo.network.param;

public class UploadParam {
    public String mBaseId;
    public String mPath;
    public String mThumbPath;
    public int mType;
    public String mDescription;
    public long mDuration;
    public int mWidth;
    public int mHeight;
}
