/*
 * Builds balance-payment URLs by joining one shared base address to a path.
 */
package com.jalnovia.android.wo.bp;

/**
 * 余额支付交易服务地址，由BalancePaymentSDK.init设置
 */
public class ApiConfig {

    public static String baseUrl;

    public static String buildUrl(String path) {
        // Until baseUrl is set, the result begins with "null/".
        return String.format("%s/%s", baseUrl, path);
    }
}
