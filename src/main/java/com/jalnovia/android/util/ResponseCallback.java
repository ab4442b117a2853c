/*
 * Receives the response body or the exception from an HTTP call.
 */
package com.jalnovia.android.util;

/**
 * http请求结果回调：返回内容或异常
 */
public interface ResponseCallback {

    void onResult(String data, Throwable throwable);
}
