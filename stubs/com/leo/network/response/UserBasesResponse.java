/*
 * Stand-in for the xBase client library's answer about a user: the user and the bases they own.
 */
package com.leo.network.response;

import com.leo.network.model.BaseMemberBean;
import com.leo.network.model.JSONMyBaseBean;

import java.io.Serializable;
import java.util.List;

public class UserBasesResponse implements Serializable {
    public BaseMemberBean user;
    public List<JSONMyBaseBean> bases;
}
