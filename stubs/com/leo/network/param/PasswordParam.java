/*
 * Stand-in for the xBase client library's parameter: a password reset for mEmail, or a change
 * from mOldPassword to mNewPassword.
 */
package com.leo.network.param;

public class PasswordParam {
    public String mEmail;
    public String mOldPassword;
    public String mNewPassword;
}
