/*
 * Stand-in for the xBase client library's parameter: a file sent to the server (mPath), for a
 * base (mBaseId) or as the avatar. mType: 0 image, 1 video, 3 gif. mThumbPath is optional.
 * mFileName (optional) is the name the file is sent under; mProgressListener (optional) hears
 * the bytes sent and may stop the transfer by throwing.
 */
package com.leo.network.param;

import java.io.IOException;

public class UploadParam {
    public String mBaseId;
    public String mPath;
    public String mThumbPath;
    public int mType;
    public String mDescription;
    public long mDuration;
    public int mWidth;
    public int mHeight;
    public String mFileName;
    public ProgressListener mProgressListener;

    public interface ProgressListener {
        void onProgress(long sent, long total) throws IOException;
    }
}
