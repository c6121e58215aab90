/*
 * Stand-in for the xBase client library's model of a base member or other user, as the server
 * answers it. gender: 1 male, 0 female.
 */
package com.leo.network.model;

import java.io.Serializable;

public class BaseMemberBean implements Serializable {
    public String uid;
    public String name;
    public String avatar;
    public long nSave;
    public int gender;
}
