/*
 * Null-tolerant emptiness check: null and "" count as empty, " " does not.
 */
package com.branovik.base.util;

public class StringUtil {

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
