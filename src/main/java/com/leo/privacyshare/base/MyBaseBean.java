/*
 * Serializable model of one base, filled from a JSONMyBaseBean, through setters, or by copying
 * another instance with setBaseInfo, and passed between screens as an intent extra. Most members
 * are plain accessors. The derived getters change stored values for use: getDescription falls back
 * to a string resource, getSpaceCode spaces out the code, and isNeedShare, isStar and isGraphMovie
 * turn integer fields into flags.
 */
package com.leo.privacyshare.base;

import android.text.TextUtils;

import com.leo.basesecret.R;
import com.leo.network.model.JSONMyBaseBean;
import com.leo.privacyshare.App;

import java.io.Serializable;

/**
 * Implements Serializable so an instance can travel in a Bundle, as the "baseInfo" extra does.
 */
public class MyBaseBean implements Serializable {

    /// < Not login
    public static final int AUTHROLE_NOLOGIN = -1;
    /// < Not joined
    public static final int AUTHROLE_NOJOIN = 0;
    /// < Join
    public static final int AUTHROLE_JOINED = 1;
    /// < Admin
    public static final int AUTHROLE_ADMIN = 2;

    private String mId = "";
    private String mShareBaseName = "";
    private String mDescription = "";
    private int mShareBaseFileCount = 0;
    private int mShareBaseUserCount = 0;
    private String mOwner = "";
    private int mVisitors = 0;
    private String mThumb = "";
    private String mOwnerId = "";
    /**
     * Defaults to -1, the same value as AUTHROLE_NOLOGIN, until a JSON bean or a setter supplies a
     * role.
     */
    private int authRole = -1;
    private boolean authUpload;
    private boolean authPublic;
    private int mode;
    private String mCode = "";
    private int mNeedShare = 0;///1:需要用户分享，其他：不需要用户分享
    private String nickName;
    private String avatar;
    private int mBaseType = 0;      // 0: normal base, 1: graph movie base

    public static final int BASE_TYPE_NORMAL = 0;
    public static final int BASE_TYPE_GRAPH_MOVIE = 1;
    private boolean star;
    /**
     * Not filled by the JSON constructor; it changes only through setNextUrl or setBaseInfo and
     * otherwise stays empty.
     */
    private String mNextUrl = "";

    public MyBaseBean(){

    }

    /**
     * Copies the JSON fields one to one, so any null string there replaces the empty-string
     * defaults. star becomes true only for the value 1, and mNextUrl is left untouched.
     */
    public MyBaseBean(JSONMyBaseBean jsonMyBaseBean){
        mId = jsonMyBaseBean.id;
        mShareBaseName = jsonMyBaseBean.name;
        mDescription = jsonMyBaseBean.desc;
        mShareBaseFileCount = jsonMyBaseBean.nFiles;
        mShareBaseUserCount = jsonMyBaseBean.nUsers;
        mOwner = jsonMyBaseBean.owner;
        mVisitors = jsonMyBaseBean.nVisitors;
        mThumb = jsonMyBaseBean.thumb;
        mOwnerId = jsonMyBaseBean.ownerId;
        authRole = jsonMyBaseBean.authRole;
        authUpload = jsonMyBaseBean.authUpload;
        authPublic = jsonMyBaseBean.authPublic;
        mode = jsonMyBaseBean.mode;
        mCode = jsonMyBaseBean.code;
        mBaseType = jsonMyBaseBean.baseType;
        mNeedShare = jsonMyBaseBean.needShare;
        nickName = jsonMyBaseBean.nickName;
        avatar = jsonMyBaseBean.avatar;
        star = jsonMyBaseBean.star == 1;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isStar() {
        return star;
    }

    public boolean isNeedShare() {
        // Only the value 1 counts as needing a share; 0, 2 or any other value reads as false.
        return mNeedShare == 1;
    }

    public void setNeedShare(int mNeedShare) {
        this.mNeedShare = mNeedShare;
    }

    /**
     * Copies most fields from another base onto this one but keeps this bean's mId, authPublic and
     * star. The description goes through getDescription, so an empty source description arrives as
     * the default resource text. mNeedShare is reduced to 1 or 0: a source value of 2 becomes 0.
     */
    public void setBaseInfo(MyBaseBean myBaseBean) {
        this.mOwnerId = myBaseBean.getOwnerId();
        this.mOwner = myBaseBean.getOwner();
        this.mThumb = myBaseBean.getThumb();
        this.mDescription = myBaseBean.getDescription();
        this.mVisitors = myBaseBean.getVisitors();
        this.mShareBaseFileCount = myBaseBean.getShareBaseFileCount();
        this.mShareBaseUserCount = myBaseBean.getShareBaseUserCount();
        this.mCode = myBaseBean.getCode();
        this.mNextUrl = myBaseBean.getNextUrl();
        this.authRole = myBaseBean.getAuthRole();
        this.avatar = myBaseBean.getAvatar();
        this.nickName = myBaseBean.getNickName();
        this.authUpload = myBaseBean.isAuthUpload();
        this.mode = myBaseBean.getMode();
        this.mBaseType = myBaseBean.getBaseType();
        this.mShareBaseName = myBaseBean.getShareBaseName();
        this.mNeedShare = myBaseBean.isNeedShare() ? 1 : 0;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(String mOwnerId) {
        this.mOwnerId = mOwnerId;
    }

    public boolean isAuthPublic() {
        return authPublic;
    }

    public void setAuthPublic(boolean authPublic) {
        this.authPublic = authPublic;
    }

    public boolean isAuthUpload() {
        return authUpload;
    }

    public void setAuthUpload(boolean authUpload) {
        this.authUpload = authUpload;
    }

    public int getVisitors() {
        return mVisitors;
    }

    public void setVisitors(int mVisitors) {
        this.mVisitors = mVisitors;
    }

    public String getOwner() {
        return mOwner;
    }

    public void setOwner(String mOwner) {
        this.mOwner = mOwner;
    }

    public int getAuthRole() {
        return authRole;
    }

    public void setAuthRole(int authRole) {
        this.authRole = authRole;
    }

    public String getThumb() {
        return mThumb;
    }

    public void setThumb(String mThumb) {
        this.mThumb = mThumb;
    }

    public int getShareBaseFileCount() {
        return mShareBaseFileCount;
    }

    public void setShareBaseFileCount(int mShareBaseFileCount) {
        this.mShareBaseFileCount = mShareBaseFileCount;
    }

    public int getShareBaseUserCount() {
        return mShareBaseUserCount;
    }

    public void setShareBaseUserCount(int mShareBaseUserCount) {
        this.mShareBaseUserCount = mShareBaseUserCount;
    }

    public String getShareBaseName() {
        return mShareBaseName;
    }

    public void setShareBaseName(String mShareBaseName) {
        this.mShareBaseName = mShareBaseName;
    }

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public String getDescription() {
        // A null or empty description is reported as the app's default base description, read from
        // resources through the application context.
        if (TextUtils.isEmpty(mDescription)) {
            return App.getInstance().getApplicationContext().getResources().getString(R.string.base_desc);
        } else {
            return mDescription;
        }
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public String getNextUrl() {
        return mNextUrl;
    }

    public void setNextUrl(String mNextUrl) {
        this.mNextUrl = mNextUrl;
    }

    public String getCode() {
        return mCode;
    }

    /**
     * Appends a space after every character, including the last. Example: "ab12" becomes "a b 1 2
     * ". A null or empty code is returned unchanged.
     */
    public String getSpaceCode() {
        String code = mCode;
        if (code != null && code.length() > 0) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < code.length(); i++) {
                char c = code.charAt(i);
                sb.append(c);
                sb.append(' ');
            }
            code = sb.toString();
        }
        return code;
    }

    public void setCode(String mCode) {
        this.mCode = mCode;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getBaseType() {
        return mBaseType;
    }

    public void setBaseType(int mBaseType) {
        this.mBaseType = mBaseType;
    }

    /**
     * True only for type 1; type 0 and any other stored value count as not a graph movie base.
     */
    public boolean isGraphMovie () {
        return mBaseType == BASE_TYPE_GRAPH_MOVIE;
    }
}
