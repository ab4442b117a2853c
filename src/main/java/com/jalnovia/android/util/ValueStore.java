/*
 * Provides a static, process-wide key-value map that is safe for concurrent access.
 */
package com.jalnovia.android.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * 进程内共享的键值存储
 */
public class ValueStore {

    private static final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    public static void set(String key, Object value) {
        // ConcurrentHashMap rejects null values, so setting null removes the key instead. A null
        // key throws NullPointerException.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public static Object get(String key) {
        return values.get(key);
    }
}
