/*
 * Null-safe blank check: true for null or whitespace-only text.
 */
package com.calvinor.android.common.util;

@SuppressWarnings("unused")
final public class StringUtils {
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }
}
