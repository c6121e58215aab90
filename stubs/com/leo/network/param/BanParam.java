/*
 * Stand-in for the xBase client library's parameter: ban member mUid of base mBaseId for mDays
 * days; mFlag 0 bans from the base, 1 bans from uploading.
 */
package com.leo.network.param;

public class BanParam {
    public String mBaseId;
    public String mUid;
    public int mDays;
    public int mFlag;
}
