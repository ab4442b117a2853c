/*
 * Starts payments from a host Activity. init must run first: it stores the consumer and backend
 * base URL in statics and prefs that PaymentApi, TaskRunner and PaymentObserver read later.
 * payWithCode and payWithoutCode each launch a payment Activity with startActivityForResult and
 * request code 0, then return a PayActivityResultHandler wrapping the caller's callback. The
 * static fields are process-wide state shared by every payment, including the isCancelled flag
 * that PaymentObserver polls.
 */
package com.jalnovia.android.wo.bp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.ailk.openplatform.entitys.OpenConsumer;
import com.jalnovia.android.util.NetworkUtils;
import com.jalnovia.android.util.StringUtils;
import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.wo.bp.callback.IPaymentCallback;
import com.jalnovia.android.wo.bp.callback.PayActivityResultHandler;
import com.jalnovia.android.wo.bp.prefs.BalancePrefs;
import com.jalnovia.android.wo.bp.model.PaymentResponse;
import com.jalnovia.android.wo.bp.service.PaymentApi;
import com.jalnovia.android.wo.bp.ui.PayWithCodeActivity;
import com.jalnovia.android.wo.bp.ui.PayWithoutCodeActivity;

/**
 * 使用SDK 对外的接口
 * 1.init 初始化配置
 * 2.payWithCode 收集验证码交易接口
 * 3.payWithoutCode 无验证码交易接口
 */
public class BalancePaymentSDK {
    private final static String TAG = BalancePaymentSDK.class.getSimpleName();
    /**
     * Set by init and passed to OpenPlatformProvider for every request; PaymentObserver also
     * dereferences it for the app secret, so it must not be null when a reply is parsed.
     */
    public static OpenConsumer openConsumer;

    /**
     * Display metrics captured once in init; density is also persisted through BalancePrefs.
     */
    public static float density;
    public static float scaledDensity;
    
    /**
     * Read by PaymentObserver on each change and while scanning messages; once true, the observer
     * unregisters itself.
     */
    public static boolean isCancelled = false;

    /**
     * 初始化配置
     *
     * @param context
     * @param openConsumer
     * @param backendServerUrl 交易服务地址
     * @param channelId       合作厂商id
     * @param serviceNumber   合作厂商客服电话
     * @param spName          服务提供商名称
     */
    public static void init(Context context, OpenConsumer openConsumer, String backendServerUrl, String channelId, String serviceNumber, String spName) {
        // Every argument is mandatory; any empty string or null rejects the call before anything
        // is stored, so earlier settings stay untouched.
        if (StringUtils.isEmpty(channelId) || StringUtils.isEmpty(serviceNumber) || StringUtils.isEmpty(backendServerUrl) || StringUtils.isEmpty(spName) || openConsumer == null || context == null) {
            throw new IllegalArgumentException("非法参数");
        }
        BalancePaymentSDK.openConsumer = openConsumer;
        ApiConfig.baseUrl = backendServerUrl;
        BalancePrefs.getInstance().saveInfo(context, channelId, spName, serviceNumber);
        density =  context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        BalancePrefs.getInstance().saveDensity(context, density);
    }

    /**
     * 收集验证码支付接口
     *
     * @param activity
     * @param productId 产品id
     * @param companyId 厂商id
     * @param productDesc 产品描述
     * @param amount 产品金额
     * @param timeout 有效时间
     * @param callback 交易回调
     * @return
     */
    public static PayActivityResultHandler<String> payWithCode(final Activity activity, final String productId, final String companyId, final String productDesc, final double amount, final int timeout, IPaymentCallback<PaymentResponse<String>> callback) {
        // On a mobile connection the phone number is looked up first and passed on as the mdn
        // extra; otherwise the lookup is skipped and mdn stays null.
        if (NetworkUtils.isMobile(activity)) {
            // A non-cancelable dialog covers the screen while the two-step lookup runs;
            // startPayWithCode dismisses it.
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("载入中");
            progressDialog.setCancelable(false);
            progressDialog.show();
            PaymentApi.queryMdn(activity, new IPaymentCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    AppLog.info(TAG, "queryMdn result = " + result);
                    startPayWithCode(activity, progressDialog, result, productId, companyId, productDesc, amount, timeout);
                }

                @Override
                public void onFailed(String code, String description) {
                    AppLog.info(TAG, "queryMdn code = " + code + " " + description);
                    // Failure and exception both fall back to starting the payment without a
                    // number, so every outcome of the lookup reaches the payment Activity.
                    startPayWithCode(activity, progressDialog, null, productId, companyId, productDesc, amount, timeout);

                }

                @Override
                public void onException(Throwable throwable) {
                    AppLog.error(TAG, throwable, throwable.getMessage());
                    startPayWithCode(activity, progressDialog, null, productId, companyId, productDesc, amount, timeout);

                }
            });
        } else {
            startPayWithCode(activity, null, null, productId, companyId, productDesc, amount, timeout);
        }
        // Returned at once; on the mobile path this is before the lookup finishes and before the
        // payment Activity starts.
        return new PayActivityResultHandler<String>(callback);
    }

    /**
     * 准备参数进入支付，直接调用支付activity
     * @param activity
     * @param progressDialog
     * @param mdn
     * @param productId
     * @param companyId
     * @param productDesc
     * @param amount
     * @param timeout
     */
    private static void startPayWithCode(final Activity activity, final ProgressDialog progressDialog, String mdn, final String productId, final String companyId, final String productDesc, final double amount, final int timeout) {
        Intent intent = new Intent(activity, PayWithCodeActivity.class);
        intent.putExtra("mdn", mdn);
        intent.putExtra("productId", productId);
        // The extra keys differ from the parameter names: companyId goes under productName and
        // productDesc under contentId.
        intent.putExtra("productName", companyId);
        intent.putExtra("contentId", productDesc);
        intent.putExtra("amount", amount);
        intent.putExtra("timeout", timeout);
        // Request code 0 is used by both payment paths, so the code alone cannot tell them apart.
        activity.startActivityForResult(intent, 0);
        // Null on the non-mobile path, where no dialog was created.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }



    /**
     * 获取sdk的版本号
     *
     * @return
     */
    public static double version() {
        return 1.84D;
    }

    /**
     * 无验证码支付
     * @param activity
     * @param productId 产品id
     * @param companyId 厂商id
     * @param productDesc 产品描述
     * @param amount 产品金额
     * @param timeout 有效时间
     * @param callback 交易回调
     * @return
     */
    public static PayActivityResultHandler<String> payWithoutCode(final Activity activity, final String productId, final String companyId, final String productDesc, final double amount, final int timeout, IPaymentCallback<PaymentResponse<String>> callback) {
        // Same extras as the code path minus mdn, and no lookup before launching.
        Intent intent = new Intent(activity, PayWithoutCodeActivity.class);
        intent.putExtra("productId", productId);
        intent.putExtra("productName", companyId);
        intent.putExtra("contentId", productDesc);
        intent.putExtra("amount", amount);
        intent.putExtra("timeout", timeout);
        activity.startActivityForResult(intent, 0);
        return new PayActivityResultHandler<String>(callback);
    }

}
