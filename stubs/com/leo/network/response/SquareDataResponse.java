/*
 * Stand-in for the xBase client library's answer for the discovery square: the public bases of a
 * country (newest first), the country and the categories found among their files.
 */
package com.leo.network.response;

import com.leo.network.model.ClassifyBean;
import com.leo.privacyshare.base.MyBaseBean;

import java.io.Serializable;
import java.util.List;

public class SquareDataResponse implements Serializable {
    public List<MyBaseBean> mBases;
    public String mCountry;
    public List<ClassifyBean> mCateGories;
}
