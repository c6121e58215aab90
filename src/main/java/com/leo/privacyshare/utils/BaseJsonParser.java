/*
 * Turns each array element into a BaseInfo, keeping the array order.
 */
package com.leo.privacyshare.utils;

import com.leo.privacyshare.account.protocol.BaseInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the bases shown behind the login guide: a JSON array of {"name", "code", "bgUrl"}.
 */
public final class BaseJsonParser {

    private BaseJsonParser() {
    }

    public static List<BaseInfo> parseBases(JSONArray array) throws JSONException {
        List<BaseInfo> bases = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            BaseInfo base = new BaseInfo();
            // name and code are required: a missing one throws JSONException and no list is
            // returned. bgUrl is read with optString, so a missing one does not throw.
            base.setName(item.getString("name"));
            base.setCode(item.getString("code"));
            base.setBgUrl(item.optString("bgUrl"));
            bases.add(base);
        }
        return bases;
    }
}
