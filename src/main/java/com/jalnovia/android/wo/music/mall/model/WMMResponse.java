/*
 * Defines a typed response with a return code, description and body. It adds several convenience
 * constructors, a set of fixed error codes with message templates, and an error test that also
 * counts "000000" as success.
 */
package com.jalnovia.android.wo.music.mall.model;

import com.jalnovia.android.api.error.ApiException;
import com.jalnovia.android.wo.bp.model.PaymentResponse;

/**
 * 商城接口返回结果，可作为Intent extra传递，body须可序列化
 */
public class WMMResponse<T> extends PaymentResponse<T> {

    public WMMResponse() {
    }

    public WMMResponse(ErrorCode errorCode) {
        // The chain runs from an ErrorCode to (code, message) to (null body, code, message). It
        // ends at the superclass, whose argument order is returnCode, description, body.
        this(errorCode.code(), errorCode.message());
    }

    public WMMResponse(String returnCode, String description) {
        this(null, returnCode, description);
    }

    public WMMResponse(T body, String returnCode, String description) {
        super(returnCode, description, body);
    }

    public WMMResponse(ApiException e) {
        this(e.getCode(), e.getMessage());
    }

    /**
     * "0" 与 "000000" 以外的返回码（包括null）均为错误
     */
    @Override
    public boolean hasError() {
        // "000000" is never an error here, whatever the superclass says. Every other code uses the
        // superclass's result.
        return super.hasError() && !"000000".equals(getReturnCode());
    }

    public enum ErrorCode {
        SUCCESS("0", "成功"), PAY_FAILED("600003", "支付失败"), NETWORK_ERROR("400002", "网络连接异常"),
        SYSTEM_ERROR("400000", "系统异常:%s"), CANCEL("600001", "用户取消"), ILLEGAL_PARAMETER("400001", "非法参数");

        private String code;
        private String message;

        ErrorCode(String code, String message) {
            this.code = code;
            this.message = message;
        }

        public String code() {
            return code;
        }

        public String message(Object... args) {
            // The null check only catches an explicit null array. A call with no arguments passes
            // an empty array, and String.format returns a template without placeholders unchanged.
            // For example, SYSTEM_ERROR with "解析结果异常" gives "系统异常:解析结果异常".
            return args == null ? message : String.format(message, args);
        }
    }
}
