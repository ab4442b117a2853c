/*
 * Merges two parameter maps into a new map, leaving both inputs unmodified.
 */
package com.jalnovia.android.util;

import java.util.HashMap;
import java.util.Map;

public class ParamUtils {

    /**
     * 合并两组参数到新的Map，后者覆盖前者
     */
    public static Map<String, String> merge(Map<String, String> params, Map<String, String> extra) {
        Map<String, String> merged = new HashMap<String, String>();
        if (params != null) {
            // A null first map counts as empty.
            merged.putAll(params);
        }
        // extra must not be null, because HashMap.putAll throws NullPointerException when given a
        // null map.
        merged.putAll(extra);
        return merged;
    }
}
