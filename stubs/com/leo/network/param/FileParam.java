/*
 * Stand-in for the xBase client library's parameter for requests on one file of a base. mAction:
 * 1 like, -1 unlike; mText: a new description.
 */
package com.leo.network.param;

public class FileParam {
    public String mFileId;
    public String mBaseId;
    public String mUid;
    public int mAction;
    public String mText;
}
