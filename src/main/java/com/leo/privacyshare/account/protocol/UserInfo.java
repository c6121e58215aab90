/*
 * Holds the account profile in two forms: built from a network JSONUserBean, or rebuilt from the
 * JSON text that toJson wrote. toJson and fromJson use the same keys (id, nickName, gender,
 * birthday, avatar, nSave, nLike), so a profile survives a round trip through the stored string.
 * Only gender, birthday and avatar have setters; the other fields change only by building a new
 * object.
 */
package com.leo.privacyshare.account.protocol;

import com.leo.network.model.JSONUserBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account's profile as the xBase server last answered it. gender: 1 male, 0 female.
 * saveCount and likeCount count the saves and likes the account's files received. Saved to the
 * preferences as JSON.
 */
public class UserInfo {

    private String userId = "";
    private String nickName = "";
    private int gender;
    private String birthday = "";
    private String avatar = "";
    private long saveCount;
    private long likeCount;

    UserInfo() {
    }

    /**
     * Null text fields from the bean become "", matching the field defaults; userId is copied
     * without that guard.
     */
    UserInfo(JSONUserBean bean) {
        userId = bean.id;
        nickName = bean.nickName == null ? "" : bean.nickName;
        gender = bean.gender;
        birthday = bean.birthday == null ? "" : bean.birthday;
        avatar = bean.avatar == null ? "" : bean.avatar;
        saveCount = bean.nSave;
        likeCount = bean.nLike;
    }

    /**
     * Missing keys fall back to optString's "" and to 0 from optInt and optLong, so partial text
     * still yields a profile; only unparseable text throws.
     */
    static UserInfo fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        UserInfo info = new UserInfo();
        info.userId = json.optString("id");
        info.nickName = json.optString("nickName");
        info.gender = json.optInt("gender");
        info.birthday = json.optString("birthday");
        info.avatar = json.optString("avatar");
        info.saveCount = json.optLong("nSave");
        info.likeCount = json.optLong("nLike");
        return info;
    }

    /**
     * Writes exactly the keys fromJson reads; a null value put into a JSONObject removes its key,
     * so it reads back as "".
     */
    String toJson() throws JSONException {
        return new JSONObject().put("id", userId).put("nickName", nickName)
                .put("gender", gender).put("birthday", birthday).put("avatar", avatar)
                .put("nSave", saveCount).put("nLike", likeCount).toString();
    }

    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getSaveCount() {
        return saveCount;
    }

    public long getLikeCount() {
        return likeCount;
    }
}
