/*
 * Keeps an in-process cache of objects in one shared instance. Each key has an expiry time,
 * counted in milliseconds since boot. Expired entries are dropped lazily when they are read. All
 * methods are synchronized on the instance, so the two maps always change together.
 */
package com.jalnovia.android.util;

import android.content.Context;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * 进程内缓存，每项按秒设置有效期
 */
public class CacheManager {

    private static CacheManager instance;

    private final Map<String, Object> values = new HashMap<String, Object>();

    private final Map<String, Long> expiries = new HashMap<String, Long>();

    /**
     * Creates the shared instance lazily on the first call, under the class lock.
     */
    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public synchronized void put(String key, Object value, int ttlSeconds) {
        values.put(key, value);
        // The 1000L keeps the multiplication in long arithmetic. For example, a TTL of 300 gives
        // an expiry 300000 ms after now. elapsedRealtime is not affected by changes to the wall
        // clock.
        expiries.put(key, SystemClock.elapsedRealtime() + ttlSeconds * 1000L);
    }

    /**
     * 不存在或已过期时返回null
     */
    public synchronized Object get(String key) {
        Long expiry = expiries.get(key);
        // An entry expires at exactly its expiry time (>=). remove then clears both maps, so the
        // values.get below returns null.
        if (expiry != null && SystemClock.elapsedRealtime() >= expiry) {
            remove(key);
        }
        return values.get(key);
    }

    public synchronized void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }
}
