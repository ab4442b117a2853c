/*
 * Wraps the backend payment endpoints. Each method builds a parameter map, issues a GET through
 * TaskRunner to a path resolved by ApiConfig.buildUrl, and adapts the JSON ResultCallback into the
 * caller's IPaymentCallback, extracting one field where needed. queryMdn chains two calls: it
 * first fetches a unikey, then sends it with the SIM's IMSI to look up the phone number. Every
 * adapter accepts a null caller callback and then drops the result.
 */
package com.jalnovia.android.wo.bp.service;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.jalnovia.android.util.MapUtils;
import com.jalnovia.android.util.StringUtils;
import com.jalnovia.android.wo.bp.ApiConfig;
import com.jalnovia.android.wo.bp.callback.IPaymentCallback;
import com.jalnovia.android.wo.bp.task.ResultCallback;
import com.jalnovia.android.wo.bp.task.TaskRunner;

import java.util.Map;

import org.json.JSONObject;

/**
 * 调用交易相关的对外服务网络接口
 */
public class PaymentApi {
    private final static String TAG = PaymentApi.class.getSimpleName();

    /**
     * 验证码支付
     * @param context
     * @param phoneNum 手机号码
     * @param companyId 厂商id
     * @param productId 产品id
     * @param validateCode 验证码
     * @param variables 活动参数(变量)
     * @param callback 异步交易回调
     */
    public static void payWithVerifyCode(final Context context, String phoneNum, String companyId, String productId, String validateCode, String variables, final IPaymentCallback<Void> callback) {
        // Server names differ from the arguments: companyId goes out as productId and productId as
        // contentId. A null argument stays in the map as a null value, and TaskRunner passes the
        // map as is to OpenPlatformProvider.
        Map<String, String> params = MapUtils.buildMap("callNumber", phoneNum, "productId", companyId, "contentId", productId, "verifyCode", validateCode);
        // variables is sent only when non-empty, so both null and an empty string omit the key.
        if (!StringUtils.isEmpty(variables)) {
            params.put("variables", variables);
        }
        TaskRunner.get(context, ApiConfig.buildUrl("v1/pay/payPerTimeWithVCode"), params, new ResultCallback() {

            @Override
            public void onSuccess(JSONObject result) {
                if (callback != null) {
                    // The JSON body is discarded; success carries no data.
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailed(JSONObject result, String code, String description) {
                if (callback != null)
                    callback.onFailed(code, description);
            }

            @Override
            public void onException(Throwable throwable) {
                if (callback != null)
                    callback.onException(throwable);
            }
        });
    }

    /**
     * 发送支付验证码
     * @param context
     * @param callNumber 手机号码
     * @param productId 产品id
     * @param variables 活动参数(变量)
     * @param callback 异步交易回调
     */
    public static void sendVerifyCode(Context context, String callNumber, String productId, String variables, final IPaymentCallback<Void> callback) {
        // Unlike payWithVerifyCode, variables is always included, under the key content, even when
        // null.
        Map<String, String> params = MapUtils.buildMap("callNumber", callNumber, "productId", productId, "content", variables);
        TaskRunner.get(context, ApiConfig.buildUrl("v1/pay/sendPayVerifyCode"), params, new ResultCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailed(JSONObject result, String code, String description) {
                if (callback != null)
                    callback.onFailed(code, description);
            }

            @Override
            public void onException(Throwable throwable) {
                if (callback != null)
                    callback.onException(throwable);
            }
        });
    }

    /**
     * 获取unikey
     * @param context
     * @param callback 异步交易回调
     */
    public static void generateUnikey(Context context, final IPaymentCallback<String> callback) {
        // No parameters; TaskRunner substitutes an empty map for null.
        TaskRunner.get(context, ApiConfig.buildUrl("v1/uerNetInfo/genUnikey"), null, new ResultCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                if (callback != null) {
                    // optString gives an empty string rather than null when unikey is absent, so
                    // queryMdn may go on with an empty key.
                    callback.onSuccess(result.optString("unikey"));
                }
            }

            @Override
            public void onFailed(JSONObject result, String code, String description) {
                if (callback != null) {
                    callback.onFailed(code, description);
                }
            }

            @Override
            public void onException(Throwable throwable) {
                if (callback != null)
                    callback.onException(throwable);
            }
        });
    }

    /**
     * 手机号码查询
     * @param context
     * @param callback 异步交易回调
     */
    public static void queryMdn(final Context context, final IPaymentCallback<String> callback) {
        // The IMSI is read synchronously on the caller's thread, before any network call, and
        // captured for the second request.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String imsi = telephonyManager.getSubscriberId();
        generateUnikey(context, new IPaymentCallback<String>() {
            @Override
            public void onSuccess(String unikey) {
                // Runs only after a unikey arrives; a failure in the first step is forwarded and
                // this lookup never starts.
                Map<String, String> params = MapUtils.buildMap("unikey", unikey, "imsi", imsi);
                TaskRunner.get(context, ApiConfig.buildUrl("v1/uerNetInfo/qryUserMobile"), params, new ResultCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        if (callback != null) {
                            // Empty string when the response has no mobile field.
                            callback.onSuccess(result.optString("mobile"));
                        }
                    }

                    @Override
                    public void onFailed(JSONObject result, String code, String description) {
                        if (callback != null) {
                            callback.onFailed(code, description);
                        }
                    }

                    @Override
                    public void onException(Throwable throwable) {
                        if (callback != null) {
                            callback.onException(throwable);
                        }
                    }
                });
            }

            @Override
            public void onFailed(String code, String description) {
                if (callback != null) {
                    callback.onFailed(code, description);
                }
            }

            @Override
            public void onException(Throwable throwable) {
                if (callback != null) {
                    callback.onException(throwable);
                }
            }
        });
    }
}
