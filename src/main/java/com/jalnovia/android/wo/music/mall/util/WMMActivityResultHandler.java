/*
 * Turns the result Intent of a payment screen into callback calls.
 */
package com.jalnovia.android.wo.music.mall.util;

import android.content.Intent;

import com.jalnovia.android.wo.music.mall.model.WMMResponse;

/**
 * 在onActivityResult中调用，将KEY_RESULT中的结果交给回调
 */
public class WMMActivityResultHandler<T> {

    public static final String KEY_RESULT = "KEY_RESULT";

    private IWMMCallback<T> callback;

    public WMMActivityResultHandler(IWMMCallback<T> callback) {
        this.callback = callback;
    }

    public void handleResult(int requestCode, Intent data) {
        // Intents without the extra are ignored silently, so the callback is not invoked at all.
        if (data == null || !data.hasExtra(KEY_RESULT)) {
            return;
        }
        // This cast is unchecked; the extra must be a WMMResponse. requestCode is not used, so the
        // caller has to filter requests itself.
        WMMResponse<T> resp = (WMMResponse<T>) data.getSerializableExtra(KEY_RESULT);
        // An error leads to onFailed with the code and description. Otherwise only the body
        // reaches onSuccess.
        if (resp.hasError()) {
            callback.onFailed(resp.getReturnCode(), resp.getDescription());
        } else {
            callback.onSuccess(resp.getBody());
        }
    }
}
