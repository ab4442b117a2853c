/*
 * Looks up the party id for a phone number and opens the member-binding web page. getPartyId wraps
 * one POST in an Observable, so nothing is sent until someone subscribes. On success it writes the
 * party id and the phone number into AccountStore, then emits the id once and completes. Failures
 * and exceptions end the stream with an ApiException. bindMember starts BindMemberActivity on a
 * URL built from the consumer's app id and returns a WMMActivityResultHandler built from the given
 * callback.
 */
package com.jalnovia.android.commerce.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.TypeReference;
import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.util.MapUtils;
import com.jalnovia.android.api.ApiConfig;
import com.jalnovia.android.api.account.AccountStore;
import com.jalnovia.android.api.error.ApiException;
import com.jalnovia.android.net.request.PlatformRequest;
import com.jalnovia.android.net.request.TypedResponseCallback;
import com.jalnovia.android.wo.music.mall.activity.BindMemberActivity;
import com.jalnovia.android.wo.music.mall.model.WMMResponse;
import com.jalnovia.android.wo.music.mall.util.IWMMCallback;
import com.jalnovia.android.wo.music.mall.util.WMMActivityResultHandler;

import java.util.Map;

import rx.Observable;
import rx.Subscriber;

public class MemberBinder {
    private static final String logTag = MemberBinder.class.getSimpleName();

    /**
     * 获取用户标识
     *
     * @param context
     * @param mdn
     * @return
     */
    public static Observable<String> getPartyId(final Context context, String mdn) {
        final Map<String, String> params = MapUtils.buildMap(
                "mdn", mdn);

        // Observable.create defers the request, so each subscription sends its own POST and
        // repeats the AccountStore writes on success.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                PlatformRequest.post(context,
                        ApiConfig.mallUrl("api/party/getPartyId"),
                        params,
                        new TypedResponseCallback<String>(
                                new TypeReference<WMMResponse<String>>() {
                                }) {
                            @Override
                            public void onSuccess(WMMResponse<String> response) {
                                // AccountStore is updated before onNext, so a subscriber that
                                // reads it while handling the id already sees the new party id and
                                // mdn.
                                AccountStore.create(context).setPartyId(response.getBody());
                                AccountStore.create(context).setMdn(mdn);
                                subscriber.onNext(response.getBody());
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onFailed(WMMResponse<String> response) {
                                // A server-side failure keeps the response inside the
                                // ApiException.
                                subscriber.onError(new ApiException(response));
                            }

                            @Override
                            public void onException(Throwable e) {
                                AppLog.error(logTag, e, "获取用户标识异常");
                                // Every thrown error becomes NETWORK_ERROR, so the original cause
                                // survives only in the log line above.
                                subscriber.onError(
                                        new ApiException(WMMResponse.ErrorCode.NETWORK_ERROR)
                                );
                            }
                        }
                );
            }
        });
    }

    /**
     * 绑定用户
     *
     * @param activity
     * @param cb
     */
    public static WMMActivityResultHandler<String> bindMember(final Activity activity, IWMMCallback<String> cb) {
        // The consumer's app id is passed as productStoreId in the bind page URL.
        Intent intent = new Intent(BindMemberActivity.ACTION_LOAD_URL,
                Uri.parse(ApiConfig.payUrl(String.format("open/web/party/bindParty.n?productStoreId=%s",
                        AccountStore.getConsumer().getAppId()))),
                activity,
                BindMemberActivity.class);
        // Request code 0 is also the code OrderApi.launchPreOrder uses, so the two launches can't
        // be told apart by code alone.
        activity.startActivityForResult(intent, 0);

        return new WMMActivityResultHandler<String>(cb);
    }
}
