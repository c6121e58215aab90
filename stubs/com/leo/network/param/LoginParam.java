/*
 * Stand-in for the xBase client library's parameter: an email sign-in, or with mSnsType
 * ("fb"/"tw") a Facebook or Twitter sign-in under the network's user id mSnsId.
 */
package com.leo.network.param;

public class LoginParam {
    public String mEmail;
    public String mPassword;
    public String mSnsType;
    public String mSnsId;
    public String mSnsToken;
    public String mName;
    public String mAvatar;
}
