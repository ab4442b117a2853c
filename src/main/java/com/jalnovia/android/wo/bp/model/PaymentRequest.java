/*
 * Holds the content id and the callback for one pending code-less payment. It only stores these
 * two values and has no behaviour of its own.
 */
package com.jalnovia.android.wo.bp.model;

import com.jalnovia.android.wo.bp.callback.IPaymentCallback;

/**
 * 一次无验证码支付：等待回复的内容标识及其回调
 */
public class PaymentRequest {

    private String contentId;

    private IPaymentCallback<PaymentResponse<String>> callback;

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public IPaymentCallback<PaymentResponse<String>> getCallback() {
        return callback;
    }

    public void setCallback(IPaymentCallback<PaymentResponse<String>> callback) {
        this.callback = callback;
    }
}
