/*
 * Turns alternating key and value arguments into a HashMap.
 */
package com.jalnovia.android.util;

import java.util.HashMap;
import java.util.Map;

public class MapUtils {
    public static <T> Map<String, T> buildMap(Object... args) {
        Map<String, T> map = new HashMap<String, T>();
        // An odd trailing argument is dropped, e.g. three arguments give one entry, and a repeated
        // key keeps its later value.
        for (int i = 0; i < args.length / 2; i++) {
            map.put(args[i * 2].toString(), (T) args[i * 2 + 1]);
        }
        return map;
    }
}
