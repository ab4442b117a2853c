/*
 * Wraps one OpenPlatformProvider GET in a cold Observable: nothing is sent until subscription, and
 * each subscription repeats the request. Success emits one response string and completes, while
 * any throwable is logged and replaced by a NETWORK_ERROR ApiException, which
 * JsonResponseMapper.parseResponse passes through unchanged.
 */
package com.jalnovia.android.net.request;

import android.content.Context;

import com.ailk.openplatform.entitys.OpenPlatformProvider;
import com.jalnovia.android.api.account.AccountStore;
import com.jalnovia.android.api.error.ApiException;
import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.util.ParamUtils;
import com.jalnovia.android.util.UrlUtils;
import com.jalnovia.android.wo.music.mall.model.WMMResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Rx counterpart of PlatformRequest.get. It emits the raw response string and performs the
 * blocking call on the io scheduler.
 */
public class ObservableHttp {
    private static final String TAG = ObservableHttp.class.getSimpleName();

    public static Observable<String> fetch(final Context context, final String url, final Map<String, String> params) {
        return fetch(context, url, params, false);
    }

    public static Observable<String> fetch(final Context context, final String url, final Map<String, String> params,
            final boolean secure) {
        // The subscribeOn below moves this call and the blocking doGet onto an io thread, and
        // items arrive on that thread unless the caller adds observeOn.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // The provider and the AccountStore consumer are read at subscribe time, not when
                // fetch was called.
                OpenPlatformProvider provider = new OpenPlatformProvider(url, AccountStore.getConsumer(), context);
                Map<String, String> tempParams = ParamUtils.merge(params, new HashMap<String, String>());
                try {
                    // secure is passed straight to doGet. The two-argument fetch always uses
                    // false.
                    String responseString = provider.doGet(tempParams, secure);
                    // An encoding failure while building the log URL is swallowed, so logging
                    // cannot stop onNext.
                    try {
                        AppLog.info(TAG, "Get completed:%s\n(%s)", UrlUtils.buildUrl(url, tempParams), responseString);
                    } catch (UnsupportedEncodingException e) {
                    }
                    subscriber.onNext(responseString);
                    subscriber.onCompleted();
                } catch (Throwable ex) {
                    try {
                        AppLog.error(TAG, ex, "Get fail:%s", UrlUtils.buildUrl(url, tempParams));
                    } catch (UnsupportedEncodingException e) {
                    }
                    // Whatever the cause, subscribers see NETWORK_ERROR, and the original
                    // throwable reaches only the log.
                    subscriber.onError(new ApiException(WMMResponse.ErrorCode.NETWORK_ERROR));
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
