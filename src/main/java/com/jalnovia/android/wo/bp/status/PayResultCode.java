/*
 * Pairs each payment outcome with the code string reported to callers and a message.
 */
package com.jalnovia.android.wo.bp.status;

public enum PayResultCode {
    SUCCESS("0", "支付成功"), SEND_SMS_FAIL("400001", "发送支付信息失败"), PAY_FAIL("600003", "支付失败"), TIMEOUT("600002", "支付超时"),
    CANCEL("600001", "用户取消"), NETWORK_ERROR("400002", "网络连接异常"),SYSTEM_ERROR("400000", "支付异常");

    private String code;
    private String message;

    PayResultCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String formatMessage(Object... args) {
        // A varargs call with no arguments passes an empty array, not null, so it still formats;
        // these messages have no placeholders, so the text comes back unchanged.
        return args == null ? message : String.format(message, args);
    }

    public String getCode() {
        return code;
    }
}
