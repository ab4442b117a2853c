/*
 * Handles broadcasts for SMS arrival, data-SMS arrival, payment timeout, SMS send status and SMS
 * delivery status. The two SMS arrival actions are only logged. A timeout, a send result other
 * than RESULT_OK, or a delivery result of RESULT_CANCELED each sets BalancePaymentSDK.isCancelled
 * and reports a failure code to the callback stored in ValueStore under "INNER_PAYMENT_CALLBACK".
 */
package com.jalnovia.android.wo.bp.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.util.ValueStore;
import com.jalnovia.android.wo.bp.BalancePaymentSDK;
import com.jalnovia.android.wo.bp.callback.IPaymentCallback;
import com.jalnovia.android.wo.bp.status.PayResultCode;

public class SMSBroadcastReceiver extends BroadcastReceiver {

    public String RECEIVE_SMS_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    public String RECEIVE_SMS_DATA_ACTION = "android.intent.action.DATA_SMS_RECEIVED";

    private static final String TAG = SMSBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (RECEIVE_SMS_ACTION.equals(intent.getAction())) {
            AppLog.info(TAG, "receive message:" + intent);
        } else if (RECEIVE_SMS_DATA_ACTION.equals(intent.getAction())) {
            AppLog.info(TAG, "receiver data message:" + intent);
        } else if ("com.jalnovia.android.wo.bp.PAYTIMEOUT".equals(intent.getAction())) {
            AppLog.info(TAG, "receiver timeout");
            reportFailure(PayResultCode.TIMEOUT);
        } else if ("com.jalnovia.android.wo.bp.SEND_MESSAGE".equals(intent.getAction())) {
            // The result code set on this send-status broadcast holds the outcome; every value
            // except RESULT_OK is reported as SEND_SMS_FAIL.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    AppLog.info(TAG, getResultCode() + ":" + getResultData());
                    break;
                default:
                    AppLog.info(TAG, getResultCode() + ":" + getResultData());
                    reportFailure(PayResultCode.SEND_SMS_FAIL);
                    break;
            }
        } else if ("com.jalnovia.android.wo.bp.DELIVERY_MESSAGE".equals(intent.getAction())) {
            // Only RESULT_CANCELED counts as a delivery failure; any other non-OK code is ignored
            // and not logged.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    AppLog.info(TAG, getResultCode() + ":" + getResultData());
                    break;
                case Activity.RESULT_CANCELED:
                    AppLog.info(TAG, getResultCode() + ":" + getResultData());
                    reportFailure(PayResultCode.SEND_SMS_FAIL);
                    break;
                default:
                    break;
            }
        }
    }

    private void reportFailure(PayResultCode payCode) {
        // 发送失败的callback
        BalancePaymentSDK.isCancelled = true;
        IPaymentCallback<Void> callback = (IPaymentCallback<Void>) ValueStore.get("INNER_PAYMENT_CALLBACK");
        // When nothing is stored under the key, the failure shows only in the flag.
        if (callback != null) {
            callback.onFailed(payCode.getCode(), payCode.formatMessage());
        }
    }

}
