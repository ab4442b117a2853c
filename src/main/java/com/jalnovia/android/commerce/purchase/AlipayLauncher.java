/*
 * Starts an Alipay payment for an order, either through the Alipay SDK on a background thread or
 * by opening a web-payment activity. The outcome is reported by putting extras on the calling
 * activity's own intent. The SDK path stores a WMMResponse under KEY_RESULT along with an ALI_PAY
 * flag. The web path sets only ALI_WAP_PAY before launching.
 */
package com.jalnovia.android.commerce.purchase;

import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.jalnovia.android.api.model.PayResult;
import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.wo.music.mall.activity.AliWapPayActivity;
import com.jalnovia.android.wo.music.mall.activity.PreOrderActivity;
import com.jalnovia.android.wo.music.mall.model.WMMOrder;
import com.jalnovia.android.wo.music.mall.model.WMMResponse;

public class AlipayLauncher {
    private static final String TAG = AlipayLauncher.class.getSimpleName();

    public static void payWithAlipay(final PreOrderActivity activity, final WMMOrder order) {

        // PayTask.pay returns its result string synchronously, so the whole SDK exchange runs on a
        // new thread rather than the caller's.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                AppLog.info(TAG, "是否存在支付宝认证账户:" + alipay.checkAccountIfExist());
                String result = alipay.pay(order.getPaymentInfo());
                AppLog.info(TAG, "支付结果为:" + result);
                PayResult payResult = new PayResult(result);
                String resultStatus = payResult.getResultStatus();
                // These extras are written from the background thread with no callback to the
                // activity, so they are seen only when something later reads getIntent().
                activity.getIntent().putExtra("ALI_PAY", true);
                // Only the status string 9000 counts as success; any other status becomes
                // PAY_FAILED, with the SDK memo appended to the message.
                if (resultStatus.equals("9000")) {
                    activity.getIntent().putExtra("KEY_RESULT", new WMMResponse(order, WMMResponse.ErrorCode.SUCCESS.code(), "支付成功"));
                } else {
                    activity.getIntent().putExtra("KEY_RESULT",
                            new WMMResponse(order, WMMResponse.ErrorCode.PAY_FAILED.code(), "支付失败:" + payResult.getMemo()));
                }
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public static void openWapPay(PreOrderActivity activity, WMMOrder order) {
        Intent intent = new Intent(AliWapPayActivity.ACTION_LOAD_DATA, null, activity, AliWapPayActivity.class);
        intent.putExtra("TITLE",  "支付宝网页支付");
        // The order's payment info is stored under the action name itself, used as the extra key.
        intent.putExtra(AliWapPayActivity.ACTION_LOAD_DATA, order.getPaymentInfo());
        activity.getIntent().putExtra("ALI_WAP_PAY", true);
        activity.startActivity(intent);
    }

}
