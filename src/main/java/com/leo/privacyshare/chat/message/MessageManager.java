/*
 * Wraps MessageApi.registerToken so callers get one yes-or-no answer instead of handling a
 * subscriber themselves.
 */
package com.leo.privacyshare.chat.message;

import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;

import rx.Subscription;

/**
 * The account's push registration: updateToken sends this device's push token to the server ("" to
 * stop pushes here, as at sign-out).
 */
public enum MessageManager {
    Instance;

    /** Whether the server took the token; called on the main thread. */
    public interface Callback {
        void onResult(boolean success);
    }

    /**
     * The returned Subscription lets the caller stop listening. A server refusal and a network
     * error both report false, each after XbaseSubscriber's own handling has run through super.
     */
    public Subscription updateToken(String token, final Callback callback) {
        return MessageApi.registerToken(token, new XbaseSubscriber<OkJson<String>>() {
            @Override
            public void onNext(OkJson<String> json) {
                super.onNext(json);
                callback.onResult(json.ok);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                callback.onResult(false);
            }
        });
    }
}
