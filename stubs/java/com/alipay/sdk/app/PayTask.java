// Stand-in for the Alipay SDK's PayTask (a billing service, not rebuilt here): there is no
// Alipay account, so pay() answers unpaid, in Alipay's result-string form, unless a test's own
// call to allowPayment(true) lets it answer paid (resultStatus 9000).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static volatile boolean paymentAllowed = false;

    public PayTask(Activity activity) {
    }

    /** For tests only. */
    public static void allowPayment(boolean allowed) {
        paymentAllowed = allowed;
    }

    /**
     * Returns the test flag, unlike Alipay's PayTask, which checks the device for an Alipay
     * account.
     */
    public boolean checkAccountIfExist() {
        return paymentAllowed;
    }

    public String pay(String orderInfo) {
        if (paymentAllowed) {
            return "resultStatus={9000};memo={支付成功};result={" + orderInfo + "}";
        }
        return "resultStatus={6001};memo={未支付};result={}";
    }
}
