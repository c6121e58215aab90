/*
 * Stand-in for the xBase client library's answer to a sign-in: the session token and profile.
 */
package com.leo.network.response;

import com.leo.network.model.JSONUserBean;

import java.io.Serializable;

public class LoginResponse implements Serializable {
    public String mSession;
    public JSONUserBean mUser;
}
