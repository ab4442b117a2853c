/*
 * Reads a serialized payment response from an activity result Intent and routes it to a callback.
 * The constructor also stores the callback in ValueStore under "PAYMENT_CALLBACK", so
 * PaymentResponseHandler.handle(resp) can find it later without being given a reference.
 */
package com.jalnovia.android.wo.bp.callback;

import android.content.Intent;

import com.jalnovia.android.util.ValueStore;
import com.jalnovia.android.wo.bp.model.PaymentResponse;

public class PayActivityResultHandler<T> {

    public static final String KEY_RESULT = PayActivityResultHandler.class.getName() + "_KEY_RESULT";
    
    private IPaymentCallback<PaymentResponse<T>> callback;
    
    public PayActivityResultHandler(IPaymentCallback<PaymentResponse<T>> callback) {
        ValueStore.set("PAYMENT_CALLBACK", callback);
        this.callback = callback;
    }

    public void handleResult(int requestCode, Intent data) {
        // A null Intent, or one without the KEY_RESULT extra, leads to no callback at all.
        if (data == null) {
            return;
        }
        if (data.hasExtra(PayActivityResultHandler.KEY_RESULT)) {
            // Unchecked cast: the body type is not verified when the response is read back from
            // the Intent.
            PaymentResponse<T> resp = (PaymentResponse<T>) data.getSerializableExtra(PayActivityResultHandler.KEY_RESULT);
            PaymentResponseHandler.handle(resp, callback);
        }
    }
}
