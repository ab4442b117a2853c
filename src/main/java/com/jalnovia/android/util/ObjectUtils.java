/*
 * Returns the value when it is non-null, and otherwise the default.
 */
package com.jalnovia.android.util;

public class ObjectUtils {

    public static <T> T orDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
