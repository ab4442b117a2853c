/*
 * Delivers typed results. The response string is deserialized by fastjson into WMMResponse<T>
 * using the supplied TypeReference, and that object's hasError decides between onFailed and
 * onSuccess. A null parse result, or an empty response without an error, becomes a NETWORK_ERROR
 * failure. An empty response with an error, or any exception while parsing or in the handlers,
 * goes to onException.
 */
package com.jalnovia.android.net.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.jalnovia.android.util.ResponseCallback;
import com.jalnovia.android.util.StringUtils;
import com.jalnovia.android.wo.music.mall.model.WMMResponse;

public abstract class TypedResponseCallback<T> implements ResponseCallback {
    private static final String TAG = TypedResponseCallback.class.getName();

    /**
     * A TypeReference keeps the generic argument T available at runtime, which a plain class
     * literal would lose to erasure.
     */
    private TypeReference<WMMResponse<T>> typeReference;

    public TypedResponseCallback(TypeReference<WMMResponse<T>> typeReference) {
        this.typeReference = typeReference;
    }

    @Override
    public void onResult(String responseString, Throwable ex) {

        try {
            if (!StringUtils.isEmpty(responseString)) {
                WMMResponse<T> response = JSON.parseObject(responseString, typeReference);
                // A null parse result is replaced with a NETWORK_ERROR response, so handlers never
                // receive null.
                if (response == null) {
                    response = new WMMResponse<>(WMMResponse.ErrorCode.NETWORK_ERROR);
                }
                if (response.hasError()) {
                    onFailed(response);
                } else {
                    onSuccess(response);
                }
            } else {
                if (ex != null) {
                    onException(ex);
                } else {
                    onFailed(new WMMResponse<T>(WMMResponse.ErrorCode.NETWORK_ERROR));
                }
            }
        } catch (Exception ex2) {
            // Exceptions thrown by onSuccess or onFailed are caught here as well, so a handler may
            // see onException after its own partial run.
            onException(ex2);
        }
    }

    public abstract void onSuccess(WMMResponse<T> response);

    public abstract void onFailed(WMMResponse<T> response);

    public abstract void onException(Throwable ex);
}
