/*
 * Stand-in for the xBase client library's request headers: the session token of the signed-in
 * account and the device's country.
 */
package com.leo.network;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum XBaseHeader {
    Instance;

    public static final String SESSION = "session";
    public static final String COUNTRY = "country";

    private volatile String session;

    public void setSession(String session) {
        this.session = session;
    }

    public Map<String, String> getHeadersMap() {
        Map<String, String> headers = new HashMap<>();
        if (!TextUtils.isEmpty(session)) {
            headers.put(SESSION, session);
        }
        headers.put(COUNTRY, Locale.getDefault().getCountry());
        return headers;
    }
}
