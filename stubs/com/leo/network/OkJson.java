/*
 * Stand-in for the xBase client library's reply envelope: ok, the data, and on failure the
 * server's reason code ("401" no valid session, "403" not allowed, "404" not found, "409" email
 * already has an account, "410" base deleted, "461" no account for the email, "462" wrong
 * password).
 */
package com.leo.network;

import java.io.Serializable;

public class OkJson<T> implements Serializable {
    public boolean ok;
    public T data;
    public String reason;

    static <T> OkJson<T> success(T data) {
        OkJson<T> json = new OkJson<>();
        json.ok = true;
        json.data = data;
        json.reason = "";
        return json;
    }

    static <T> OkJson<T> failure(String reason) {
        OkJson<T> json = new OkJson<>();
        json.reason = reason;
        return json;
    }
}
