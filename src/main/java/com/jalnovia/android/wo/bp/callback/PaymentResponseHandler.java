/*
 * Sends a payment response to a callback: error responses go to onFailed with the return code and
 * description, and all others go to onSuccess with the whole response.
 */
package com.jalnovia.android.wo.bp.callback;

import com.jalnovia.android.util.ValueStore;
import com.jalnovia.android.wo.bp.model.PaymentResponse;

public class PaymentResponseHandler {

    public static <T> void handle(PaymentResponse<T> resp) {
        // Gets the callback that the PayActivityResultHandler constructor stored; this cast is
        // also unchecked.
        IPaymentCallback<PaymentResponse<T>> callback = (IPaymentCallback<PaymentResponse<T>>) ValueStore.get("PAYMENT_CALLBACK");
        handle(resp, callback);
    }
    
    public static <T> void handle(PaymentResponse<T> resp, IPaymentCallback<PaymentResponse<T>> callback) {
        // A null response is dropped without calling the callback.
        if (resp == null) {
            return;
        }
        if (resp.hasError()) {
            callback.onFailed(resp.getReturnCode(), resp.getDescription());
        } else {
            callback.onSuccess(resp);
        }
    }
}
