/*
 * Stand-in for the xBase client library's subscriber: an rx Subscriber whose callbacks may be
 * overridden one by one. A reply refused for a missing or expired session (reason "401") is also
 * reported to onAccountSessionInvalid.
 */
package com.leo.network;

import android.util.Log;

import rx.Subscriber;

public class XbaseSubscriber<T> extends Subscriber<T> {

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        Log.w("XbaseSubscriber", "request failed: " + e);
    }

    @Override
    public void onNext(T t) {
        if (t instanceof OkJson) {
            OkJson<?> json = (OkJson<?>) t;
            if (!json.ok && XBaseServer.UNAUTHORIZED.equals(json.reason)) {
                onAccountSessionInvalid();
            }
        }
    }

    public void onAccountSessionInvalid() {
    }
}
