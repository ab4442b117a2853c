/*
 * Starts payment for an order through the WeChat SDK. It parses the order's payment info JSON into
 * a PayReq, records the request's app id in a static field, and sends the request through an
 * IWXAPI created for that app id.
 */
package com.jalnovia.android.commerce.purchase;

import com.alibaba.fastjson.JSON;
import com.jalnovia.android.wo.music.mall.activity.PreOrderActivity;
import com.jalnovia.android.wo.music.mall.model.WMMOrder;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class PayLauncher {
    private static final String logTag = PayLauncher.class.getSimpleName();

    /**
     * Shared static state: null until payOrder first runs, then the app id of the most recent
     * payment.
     */
    public static String appId;

    /**
     * 唤醒支付控件
     *
     * @param activity
     */
    public static void payOrder(PreOrderActivity activity, WMMOrder order) {
        PayReq req = JSON.parseObject(order.getPaymentInfo(), PayReq.class);
        appId = req.appId;
        IWXAPI api = WXAPIFactory.createWXAPI(activity, req.appId);
        api.sendReq(req);
    }
}
