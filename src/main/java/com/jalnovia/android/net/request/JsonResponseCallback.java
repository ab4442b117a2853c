/*
 * Turns a raw response string into one of three callbacks. The string is parsed as JSON;
 * returnCode 0 or 000000 is success and any other code is failure. An empty response goes to
 * onException if an error came with it, otherwise to onFailed with NETWORK_ERROR.
 */
package com.jalnovia.android.net.request;

import com.jalnovia.android.util.ResponseCallback;
import com.jalnovia.android.util.StringUtils;
import com.jalnovia.android.wo.music.mall.model.WMMResponse;

import org.json.JSONObject;

public abstract class JsonResponseCallback implements ResponseCallback {
    @Override
    public void onResult(String responseString, Throwable ex) {
        try {
            if (!StringUtils.isEmpty(responseString)) {
                JSONObject obj = new JSONObject(responseString);
                String returnCode = obj.optString("returnCode");
                String resultDescription = obj.optString("resultDescription");
                // resultDescription takes priority; description is only the fallback message.
                if (StringUtils.isEmpty(resultDescription)) {
                    resultDescription = obj.optString("description");
                }
                // A missing returnCode reads as "" through optString, so a body without one is
                // reported through onFailed.
                if (!returnCode.equals("0") && !returnCode.equals("000000")) {
                    onFailed(obj, returnCode, resultDescription);
                } else {
                    onSuccess(obj);
                }
            } else {
                if (ex != null) {
                    onException(ex);
                } else {
                    onFailed(null, WMMResponse.ErrorCode.NETWORK_ERROR.code(), WMMResponse.ErrorCode.NETWORK_ERROR.message());
                }
            }
        } catch (Exception e) {
            // The try also wraps onSuccess and onFailed, so an exception thrown inside a subclass
            // handler lands here too, possibly after that handler has partly run.
            onException(e);
        }
    }

    public abstract void onSuccess(JSONObject obj);

    public abstract void onFailed(JSONObject obj, String errorCode, String errorMessage);

    public abstract void onException(Throwable ex);
}
