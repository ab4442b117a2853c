/*
 * Receives one result: success data, a failure code with its description, or an exception.
 */
package com.jalnovia.android.wo.music.mall.util;

/**
 * 沃音乐SDK回调：成功结果、失败代码或异常
 */
public interface IWMMCallback<T> {

    void onSuccess(T data);

    void onFailed(String code, String description);

    void onException(Throwable e);
}
