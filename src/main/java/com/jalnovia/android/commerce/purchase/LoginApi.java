/*
 * Wraps the login and phone-number endpoints of the platform API. The two verification-code calls
 * return RxJava observables built on JsonResponseMapper, and map any parsed response to null, so
 * subscribers learn only completion or error. genUnikey and getMobile use callback-based
 * PlatformRequest GETs instead. getMobile reads the device IMSI, fetches a unikey first, and only
 * after that succeeds queries the mobile number with both values. Failures and exceptions from
 * either step are forwarded to the same caller callback.
 */
package com.jalnovia.android.commerce.purchase;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.jalnovia.android.api.ApiConfig;
import com.jalnovia.android.net.request.JsonResponseCallback;
import com.jalnovia.android.net.request.JsonResponseMapper;
import com.jalnovia.android.net.request.ObservableHttp;
import com.jalnovia.android.net.request.PlatformRequest;
import com.jalnovia.android.util.MapUtils;
import com.jalnovia.android.util.ResponseCallback;
import com.jalnovia.android.wo.music.mall.util.IWMMCallback;

import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public class LoginApi {
    private static final String TAG = LoginApi.class.getSimpleName();

    /**
     * Asks the server to send a login code to callNumber; the response body is discarded, so the
     * only value emitted is null.
     */
    public static Observable<Void> sendLoginCode(final Context context, final String callNumber) {
        Map<String, String> params = MapUtils.buildMap("callNumber", callNumber);
        return JsonResponseMapper.parseResponse(
                ObservableHttp.fetch(context, ApiConfig.baseUrl("v1/verifyCode/sendLoginCode"), params)).map(new Func1<JSONObject, Void>() {
            @Override
            public Void call(JSONObject response) {
                return null;
            }
        });
    }

    /**
     * Submits the number and the code it received; like sendLoginCode, success carries no data
     * beyond a null emission.
     */
    public static Observable<Void> codeLogin(final Context context, final String callNumber, final String verifyCode) {
        Map<String, String> params = MapUtils.buildMap("callNumber", callNumber, "verifyCode", verifyCode);
        return JsonResponseMapper.parseResponse(ObservableHttp.fetch(context, ApiConfig.baseUrl("v1/verifyCode/codeLogin"), params)).map(
                new Func1<JSONObject, Void>() {
                    @Override
                    public Void call(JSONObject response) {
                        return null;
                    }
                });
    }

    /**
     * Sends a parameterless GET and passes on the unikey field; optString yields an empty string
     * if the field is absent, so callers may get "" rather than null. Each handler checks for a
     * null callback, so a null callback makes the call fire-and-forget.
     */
    public static void genUnikey(Context context, final IWMMCallback<String> callback) {

        ResponseCallback responseCallback = new JsonResponseCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                if (callback != null) {
                    callback.onSuccess(obj.optString("unikey"));
                }
            }

            @Override
            public void onFailed(JSONObject obj, String errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onFailed(errorCode, errorMessage);
                }
            }

            @Override
            public void onException(Throwable ex) {
                if (callback != null) {
                    callback.onException(ex);
                }
            }
        };

        PlatformRequest.get(context, ApiConfig.baseUrl("v1/uerNetInfo/genUnikey"), null, responseCallback);
    }
    
    public static void getMobile(final Context context, final IWMMCallback<String> callback) {
        // The IMSI is read once, before any network call, and captured by the inner callback for
        // the second request.
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String imsi = tm.getSubscriberId();
        genUnikey(context, new IWMMCallback<String>() {
            @Override
            public void onFailed(String errorCode, String errorMessage) {
                if( callback != null ){
                    callback.onFailed(errorCode, errorMessage);
                }
            }

            @Override
            public void onException(Throwable ex) {
                if( callback != null ){
                    callback.onException(ex);
                }
            }

            @Override
            public void onSuccess(String unikey) {
                // The mobile query runs only after a unikey arrives, so a failed or thrown first
                // step never reaches the second request.
                requestMobile(unikey);
            }
            
            private void requestMobile(String unikey) {
                // Both the unikey from the first response and the IMSI read earlier are sent
                // together to the number lookup.
                Map<String,String> params = MapUtils.buildMap("unikey",unikey,"imsi",imsi);
                ResponseCallback responseCallback = new JsonResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        if (callback != null) {
                            // As with unikey, a missing mobile field reaches the caller as an
                            // empty string.
                            callback.onSuccess(obj.optString("mobile"));
                        }
                    }

                    @Override
                    public void onFailed(JSONObject obj, String errorCode, String errorMessage) {
                        if (callback != null) {
                            callback.onFailed(errorCode, errorMessage);
                        }
                    }

                    @Override
                    public void onException(Throwable ex) {
                        if (callback != null) {
                            callback.onException(ex);
                        }
                    }
                };

                PlatformRequest.get(context, ApiConfig.baseUrl("v1/uerNetInfo/qryUserMobile"), params, responseCallback);
            }
        });
    }
}
