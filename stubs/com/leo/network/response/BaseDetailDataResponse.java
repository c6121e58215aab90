/*
 * Stand-in for the xBase client library's answer about one base: the base as the asking user
 * sees it (info) and, for page requests, a page of its files, the link to the next page ("" at
 * the end) and the number of files.
 */
package com.leo.network.response;

import com.leo.network.model.JSONMyBaseBean;
import com.leo.privacyshare.basedetail.BaseResource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BaseDetailDataResponse implements Serializable {
    public JSONMyBaseBean info;
    public List<BaseResource> files = new ArrayList<>();
    public String next = "";
    public int total;
}
