/*
 * Keeps the signed-in account's party id and mdn in one named shared-preferences file, and holds
 * one OpenConsumer in a static field shared by every instance. Instances built by create only bind
 * a Context, and each getter or setter reads or writes the preferences on every call, so nothing
 * is cached in the object.
 */
package com.jalnovia.android.api.account;

import android.content.Context;

import com.ailk.openplatform.entitys.OpenConsumer;
import com.jalnovia.android.util.Preferences;

public class AccountStore {
    private static final String TAG = AccountStore.class.getSimpleName();

    /**
     * Static and held only in memory, so it is shared across instances, is not saved with the
     * preferences, and stays null until setConsumer is called.
     */
    private static OpenConsumer consumer;

    private Context context;

    private AccountStore(Context context) {
        this.context = context;
    }

    public static AccountStore create(Context context) {
        return new AccountStore(context);
    }

    public static OpenConsumer getConsumer() {
        return consumer;
    }


    public static void setConsumer(OpenConsumer consumer) {
        AccountStore.consumer = consumer;
    }

    /**
     * Get party id.
     */
    public String getPartyId() {
        // Gives null when the key was never written.
        return Preferences.getString(context, "com.wo.android.mall.sdk.preferences.app", "MALL_PARTY_ID", null);
    }

    /**
     * Set party id.
     */
    public void setPartyId(String partyId) {
        Preferences.putString(context, "com.wo.android.mall.sdk.preferences.app", "MALL_PARTY_ID", partyId);
    }

    /**
     * Get mdn.
     */
    public String getMdn() {
        return Preferences.getString(context, "com.wo.android.mall.sdk.preferences.app", "MALL_MDN", null);
    }

    /**
     * Set mdn.
     */
    public void setMdn(String mdn) {
        Preferences.putString(context, "com.wo.android.mall.sdk.preferences.app", "MALL_MDN", mdn);
    }

    /**
     * 是否开启开发者模式
     */
    public boolean isDebugMode() {
        // Nothing in this class writes this flag, so it reads false unless it is set elsewhere.
        return Preferences.getBoolean(context, "com.wo.android.mall.sdk.preferences.app", "enableDebugMode", false);
    }

    /**
     * Passes null for both keys through the setters; the static consumer and the debug flag are
     * left untouched.
     */
    public void clear() {
        setPartyId(null);
        setMdn(null);
    }
}
