/*
 * Callback that receives a typed result, a failure code with message, or a thrown error.
 */
package com.jalnovia.android.wo.bp.callback;

public interface IPaymentCallback<V> {

    void onSuccess(V v);
    
    void onFailed(String code, String message);
    
    void onException(Throwable t);
}
