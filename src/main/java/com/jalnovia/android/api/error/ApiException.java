/*
 * An unchecked exception that carries a string error code beside its message. It is built from an
 * ErrorCode (optionally formatted with arguments), from a WMMResponse's return code and
 * description, or from raw strings, and callers read the code back with getCode.
 */
package com.jalnovia.android.api.error;

import com.jalnovia.android.wo.music.mall.model.WMMResponse;

public class ApiException extends RuntimeException {
    /** 错误码 */
    private String code;

    /**
     * 异常
     */
    public ApiException(WMMResponse.ErrorCode errorCode, Object... args) {
        // Only the message uses the arguments; the code stays the same for every call with this
        // ErrorCode.
        super(errorCode.message(args));
        this.code = errorCode.code();
    }

    /**
     * 异常
     */
    public ApiException(WMMResponse.ErrorCode errorCode) {
        super(errorCode.message());
        this.code = errorCode.code();
    }

    /**
     * 异常
     */
    public ApiException(WMMResponse response) {
        super(response.getDescription());
        this.code = response.getReturnCode();
    }

    /**
     * 异常
     */
    public ApiException(String code, String detailMessage) {
        super(detailMessage);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
