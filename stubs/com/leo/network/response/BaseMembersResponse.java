/*
 * Stand-in for the xBase client library's answer listing a base's members, owner first.
 */
package com.leo.network.response;

import com.leo.network.model.BaseMemberBean;
import com.leo.network.model.JSONMyBaseBean;

import java.io.Serializable;
import java.util.List;

public class BaseMembersResponse implements Serializable {
    public JSONMyBaseBean info;
    public List<BaseMemberBean> members;
}
