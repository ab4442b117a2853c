/*
 * Reads and writes the payment screen's display settings in a single private SharedPreferences
 * file: app name, partner name, service phone and screen density. A lazily created shared instance
 * gives access to them. Every method needs a Context to open the file, and every getter returns
 * null until saveInfo has stored a value.
 */
package com.jalnovia.android.wo.bp.prefs;

import android.content.Context;

/**
 * 余额支付配置类
 */
public class BalancePrefs {
    
    /**
     * Name of the SharedPreferences file that holds every key used below; changing it leaves
     * values saved under the old name unreadable.
     */
    private String prefsName = "BanlancePayment";
    
    private static BalancePrefs instance;

    public static BalancePrefs getInstance() {
        // The instance is created on the first call and reused on every later call.
        if (instance == null) {
            instance = new BalancePrefs();
        }
        return instance;
    }

    /**
     * 获取应用名称
     */
    public String getAppName(Context cxt) {
        return cxt.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("app_name", null);
    }

    /**
     * 获取应用提供商名称
     */
    public String getPartnerName(Context cxt) {
        return cxt.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("partner_name", null);
    }

    /**
     * 获取服务电话号码
     */
    public String getServerPhone(Context cxt) {
        return cxt.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("server_phone", null);
    }

    /**
     * 保存应用使用配置信息
     */
    public void saveInfo(Context cxt, String appName, String partnerName, String serverPhone) {
        // commit() writes synchronously. All three values are written in one edit, and a null
        // argument removes its key, so the matching getter returns null again.
        cxt.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString("app_name", appName)
                .putString("partner_name", partnerName).putString("server_phone", serverPhone).commit();
    }

    /**
     * 保存设备density
     */
    public void saveDensity(Context cxt, float density) {
        cxt.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putFloat("density", density).commit();
    }

}
