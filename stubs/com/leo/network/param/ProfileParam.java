/*
 * Stand-in for the xBase client library's parameter: profile fields to change. An empty string
 * leaves that field as it is.
 */
package com.leo.network.param;

public class ProfileParam {
    public int mGender;
    public String mNickName;
    public String mAvatar;
    public String mBirthday;
}
