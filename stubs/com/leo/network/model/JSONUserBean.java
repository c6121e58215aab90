/*
 * Stand-in for the xBase client library's model of the signed-in account's profile. nSave and
 * nLike count the saves and likes the account's files received.
 */
package com.leo.network.model;

import java.io.Serializable;

public class JSONUserBean implements Serializable {
    public String id;
    public String email;
    public String nickName;
    public int gender;
    public String birthday;
    public String avatar;
    public long nSave;
    public long nLike;
}
