package com.jalnovia.android.wo.bp.task;

import com.jalnovia.android.util.ResponseCallback;
import com.jalnovia.android.util.StringUtils;
import com.jalnovia.android.wo.bp.status.PayResultCode;

import org.json.JSONObject;

/**
 * 异步http结果回调
 */
public abstract class ResultCallback implements ResponseCallback {
    /**
     * Classifies one HTTP result. Non-empty data is parsed as JSON, and returnCode "0" or "000000"
     * leads to onSuccess. Any other code leads to onFailed with resultDescription, falling back to
     * description. When data is present, throwable is ignored.
     */
    public void onResult(String data, Throwable throwable) {
        try {
            if (!StringUtils.isEmpty(data)) {
                JSONObject result = new JSONObject(data);
                // optString returns "" for a missing key, so the equals checks never see null. A
                // body without returnCode fails with code "".
                String code = result.optString("returnCode");
                String description = result.optString("resultDescription");
                if (StringUtils.isEmpty(description)) {
                    description = result.optString("description");
                }
                if (code.equals("0") || code.equals("000000")) {
                    onSuccess(result);
                } else {
                    onFailed(result, code, description);
                }
            } else if (throwable != null) {
                onException(throwable);
            } else {
            	// Empty data with no exception is reported as a network-error failure, with that
            	// code's formatted message.
            	onFailed(null,PayResultCode.NETWORK_ERROR.getCode(), PayResultCode.NETWORK_ERROR.formatMessage());
            }
        } catch (Exception ex) {
            // This catches both unparsable bodies (JSONException) and exceptions thrown inside the
            // subclass's onSuccess and onFailed, and routes both to onException.
            onException(ex);
        }
    }

    public abstract void onSuccess(JSONObject result);

    public abstract void onFailed(JSONObject result, String code, String description);

    public abstract void onException(Throwable throwable);
}
