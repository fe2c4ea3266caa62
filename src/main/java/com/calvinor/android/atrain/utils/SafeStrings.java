/*
 * Helpers that turn missing or placeholder text into "" or 0.
 */
package com.calvinor.android.atrain.utils;

public final class SafeStrings {

    public static String validOrEmpty(String data) {

        // Anything starting with "-", such as "-5" or "--", is treated as missing and yields "".
        if (data == null || data.startsWith("-") || data.length() == 0) {
            return "";
        }

        return data;
    }

    public static boolean isBlankText(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static int parseIntOrZero(String arg) {

        int result = 0;

        // Because inputs starting with "-" are rejected, this never returns a negative number.
        // Unparseable text such as "12a" also ends at 0 through the swallowed exception.
        if (arg == null || arg.startsWith("-") || arg.length() == 0
                || arg.startsWith("无")) {
            return result;
        }

        try {
            result = Integer.parseInt(arg);
        } catch (Exception e) {
        }

        return result;
    }

    public static int parseCountOrZero(String arg) {

        int result = 0;

        if (arg == null || arg.startsWith("-") || arg.length() == 0
                || arg.startsWith("无")) {
            return result;
        }

        // A "有" prefix returns 100 instead of a parsed number.
        if (arg != null && arg.startsWith("有")) {
            return 100;
        }

        try {
            result = Integer.parseInt(arg);
        } catch (Exception e) {
        }

        return result;
    }

}
