/*
 * Reads and writes values in a named SharedPreferences file opened in MODE_PRIVATE. The name
 * argument chooses the file.
 */
package com.jalnovia.android.util;

import android.content.Context;

/**
 * 读写指定名称的SharedPreferences
 */
public class Preferences {

    public static String getString(Context context, String name, String key, String defValue) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putString(Context context, String name, String key, String value) {
        // commit writes to storage synchronously on the calling thread. Its boolean success result
        // is discarded.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String name, String key, boolean defValue) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }
}
