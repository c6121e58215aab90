/*
 * Stand-in for the xBase client library's parameter: a page of a base's files, mSize files from
 * mOffset. mVisit counts the request as a visit to the base.
 */
package com.leo.network.param;

public class FilesParam {
    public String mBaseId;
    public int mOffset;
    public int mSize;
    public boolean mVisit;
}
