/*
 * Stand-in for the xBase client library's parameter for base requests: the base and, where the
 * request takes them, new values (null leaves a value as it is) or a report reason.
 */
package com.leo.network.param;

public class BaseParam {
    public String mBaseId;
    public String mName;
    public String mDesc;
    public Boolean mAuthUpload;
    public Boolean mAuthPublic;
    public String mReason;
}
