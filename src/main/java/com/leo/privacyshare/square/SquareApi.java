/*
 * A single shared instance turns the country and category into a SquareParam, sends it with the
 * common header map through the shared xBase API service, and returns the Subscription. The caller
 * keeps that Subscription so it can stop its subscriber from being called once the screen no
 * longer needs the answer.
 */
package com.leo.privacyshare.square;

import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.param.SquareParam;
import com.leo.network.response.SquareDataResponse;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The discovery square's request to the xBase server: the public bases of a country (empty: the
 * device's) and their categories. Answers arrive on the main thread.
 */
public final class SquareApi {

    private static final SquareApi instance = new SquareApi();

    public static SquareApi getInstance() {
        return instance;
    }

    /**
     * Passes -1 as the category, so the request asks for the bases of every category.
     */
    public Subscription loadSquareData(String country, XbaseSubscriber<OkJson<SquareDataResponse>> subscriber) {
        return loadSquareData(country, -1, subscriber);
    }

    /** Only the bases holding files of one category (-1: all). */
    public Subscription loadSquareData(String country, int category, XbaseSubscriber<OkJson<SquareDataResponse>> subscriber) {
        SquareParam param = new SquareParam();
        param.mCountry = country;
        param.mCategory = category;
        // subscribeOn(Schedulers.io()) keeps the network call off the main thread, and calling
        // subscribe here starts the request at once rather than waiting for the caller.
        return XbaseRequestClient.Instance.getXBaseApiService().getSquareData(XBaseHeader.Instance.getHeadersMap(), param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
