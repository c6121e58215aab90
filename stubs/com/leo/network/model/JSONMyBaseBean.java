/*
 * Stand-in for the xBase client library's model of a base, as the server answers it.
 */
package com.leo.network.model;

import java.io.Serializable;

public class JSONMyBaseBean implements Serializable {
    public String id;
    public String name;
    public String desc;
    public String owner;
    public String thumb;
    public String ownerId;
    public String code;
    public String nickName;
    public String avatar;
    public int nFiles;
    public int nUsers;
    public int nVisitors;
    public int authRole;
    public int mode;
    public int baseType;
    public int needShare;
    public int star;
    public boolean authUpload;
    public boolean authPublic;
}
