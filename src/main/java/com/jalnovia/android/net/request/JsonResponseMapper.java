/*
 * Sits between ObservableHttp.fetch and API calls such as LoginApi.sendLoginCode: each raw
 * response string becomes a JSONObject, and every failure is thrown as ApiException from inside
 * map, which Rx delivers to subscribers through onError.
 */
package com.jalnovia.android.net.request;

import com.jalnovia.android.api.error.ApiException;
import com.jalnovia.android.util.AppLog;
import com.jalnovia.android.util.StringUtils;
import com.jalnovia.android.wo.music.mall.model.WMMResponse;

import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public class JsonResponseMapper {
    private static final String TAG = JsonResponseMapper.class.getSimpleName();

    /**
     * Maps each response string to its JSONObject, or fails the stream with ApiException. It uses
     * the same success codes as JsonResponseCallback.
     */
    public static Observable<JSONObject> parseResponse(Observable<String> observable) {
        return observable.map(new Func1<String, JSONObject>() {
            @Override
            public JSONObject call(String responseString) {
                try {
                    // An empty or null body is taken as a network failure, matching the
                    // NETWORK_ERROR that fetch emits when the request itself throws.
                    if (StringUtils.isEmpty(responseString)) {
                        throw new ApiException(WMMResponse.ErrorCode.NETWORK_ERROR);
                    }
                    JSONObject obj = new JSONObject(responseString);
                    String resultCode = obj.optString("returnCode");
                    String resultMessage = obj.optString("resultDescription");
                    if (StringUtils.isEmpty(resultMessage)) {
                        resultMessage = obj.optString("description");
                    }
                    // Only "0" and "000000" pass. A missing returnCode reads as "" and fails with
                    // that empty code.
                    if (!resultCode.equals("0") && !resultCode.equals("000000")) {
                        throw new ApiException(resultCode, resultMessage);
                    }
                    return obj;
                } catch (ApiException e) {
                    throw e;
                } catch (Exception ex2) {
                    // Any other exception, such as malformed JSON, is logged and replaced by
                    // SYSTEM_ERROR, so subscribers receive ApiException here too.
                    AppLog.error(TAG, ex2, "Parse json fail:%s");
                    throw new ApiException(WMMResponse.ErrorCode.SYSTEM_ERROR, "解析结果异常");
                }
            }
        });
    }
}
