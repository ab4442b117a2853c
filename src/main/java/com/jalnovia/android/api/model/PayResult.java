/*
 * Parses a raw payment result string made of key={value} pairs joined by semicolons. The
 * constructor pulls out resultStatus and memo once, and the getters only return what was stored.
 */
package com.jalnovia.android.api.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝支付结果：resultStatus={…};memo={…};result={…}
 */
public class PayResult {

    private String resultStatus;

    private String memo;

    public PayResult(String rawResult) {
        resultStatus = gatherValue(rawResult, "resultStatus");
        memo = gatherValue(rawResult, "memo");
    }

    /**
     * Returns null when the key is absent.
     */
    private static String gatherValue(String rawResult, String key) {
        // The lazy group ends at the first } followed by ; or the end of input. For example,
        // "memo={};result={}" yields "" and "resultStatus={9000};…" yields "9000".
        Matcher matcher = Pattern.compile(key + "=\\{(.*?)\\}(;|$)").matcher(rawResult);
        return matcher.find() ? matcher.group(1) : null;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }
}
