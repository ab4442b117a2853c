/*
 * Serializable payment result holding a return code, a description and a typed body, so it can be
 * carried as an Intent extra. Success depends only on the return code matching
 * PayResultCode.SUCCESS.
 */
package com.jalnovia.android.wo.bp.model;

import com.jalnovia.android.wo.bp.status.PayResultCode;

import java.io.Serializable;

public class PaymentResponse<T> implements Serializable {

    String returnCode;

    String description;

    /**
     * At runtime the body must also be serializable for the response to pass through an Intent.
     */
    T body;

    public PaymentResponse() {

    }

    public PaymentResponse(PayResultCode payResultCode, T body) {
        // Takes the code and the formatted message from the result-code constant.
        this.returnCode = payResultCode.getCode();
        this.description = payResultCode.formatMessage();
        this.body = body;
    }

    public PaymentResponse(String returnCode, String description, T body) {
        this.returnCode = returnCode;
        this.description = description;
        this.body = body;
    }

    public boolean hasError() {
        // A null code counts as an error, and so does any code other than SUCCESS's, whatever the
        // description or body hold.
        return (returnCode == null || !PayResultCode.SUCCESS.getCode().equals(returnCode));
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }
}
