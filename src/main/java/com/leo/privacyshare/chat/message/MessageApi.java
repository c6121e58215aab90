/*
 * Wraps the chat message network calls. Each static method builds the request body, reads the
 * current header map, calls the matching service method and subscribes the caller's subscriber.
 * The request runs on the io scheduler and callbacks arrive on the Android main thread, so
 * subscribers may update views directly. The returned Subscription lets the caller cancel a
 * request, and getFile is the only call that checks connectivity first.
 */
package com.leo.privacyshare.chat.message;

import com.leo.basesecret.R;
import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.param.DeleteMessageParam;
import com.leo.network.param.RegisterTokenParam;
import com.leo.network.param.SendMessageParam;
import com.leo.privacyshare.basedetail.BaseResource;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtil;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public enum MessageApi {
    Instance;

    /**
     * 注册token
     */
    public static Subscription registerToken(String mToken, XbaseSubscriber<OkJson<String>> subscriber) {
        // The token goes in the request body; headers are read fresh on every call, so header
        // changes apply to the next request.
        RegisterTokenParam registerTokenParam = new RegisterTokenParam();
        registerTokenParam.mToken = mToken;
        return XbaseRequestClient.Instance.getXBaseApiService().registerToken(XBaseHeader.Instance.getHeadersMap(), registerTokenParam)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }


    /**
     * Sends the message id in the body through the same io-to-main-thread pipeline as
     * registerToken.
     */
    public static Subscription deleteMessage(String mId, XbaseSubscriber<OkJson<String>> subscriber) {
        DeleteMessageParam deleteMessageParam = new DeleteMessageParam();
        deleteMessageParam.mId = mId;
        return XbaseRequestClient.Instance.getXBaseApiService().deleteMessage(XBaseHeader.Instance.getHeadersMap(), deleteMessageParam)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }


    /**
     * 发送消息
     */
    public static Subscription sendMessage(SendMessageParam param, XbaseSubscriber<OkJson<String>> subscriber) {
        // The caller fills the whole parameter object, which is passed to the service unchanged.
        return XbaseRequestClient.Instance.getXBaseApiService().sendMessage(XBaseHeader.Instance.getHeadersMap(),param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Returns null when the device is offline: the network-error toast is shown, no request is
     * made and the subscriber is never called, so callers must null-check the result before
     * unsubscribing.
     */
    public static Subscription getFile(String fid, XbaseSubscriber<OkJson<BaseResource>> subscriber) {
        Subscription subscription = null;

        if (!NetworkUtil.isConnected()) {
            ToastUtil.show(R.string.network_error);
        } else {
            subscription = XbaseRequestClient.Instance.getXBaseApiService().getFile(XBaseHeader.Instance.getHeadersMap(), fid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(subscriber);
        }

        return subscription;
    }

}
