/*
 * Holds null-safe string checks.
 */
package com.jalnovia.android.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * 两个字符串都不为空且相同
     */
    public static boolean isMatch(String s1, String s2) {
        // Returns false when s1 is null or empty, and false when s2 is null.
        return !isEmpty(s1) && s1.equals(s2);
    }
}
