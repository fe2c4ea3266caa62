/*
 * Reports whether a string is null or empty once trimmed, e.g. "  ".
 */
package com.calvinor.android.atrain.utils;

public final class BlankChecks {

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

}
