/*
 * Maps a train code to a display name, a sort level or a short label, chosen by its first letter
 * after upper-casing.
 */
package com.calvinor.android.atrain.utils;

public final class TrainTypeUtils {

    public static String trainTypeName(String aTrainType) {

        if (aTrainType == null) {
            return null;
        }

        // Only the leading letter counts: "g1234" becomes "G1234" and gives "高速". A code with no
        // listed letter, such as a purely numeric one, keeps "普快".
        String trainType = aTrainType.toUpperCase().trim();

        String result = "普快";

        if (trainType.startsWith("T")) {
            result = "特快";
        } else if (trainType.startsWith("D")) {
            result = "动车";
        } else if (trainType.startsWith("Z")) {
            result = "直特";
        } else if (trainType.startsWith("G")) {
            result = "高速";
        } else if (trainType.startsWith("K")) {
            result = "快速";
        } else if (trainType.startsWith("L")) {
            result = "临时";
        } else if (trainType.startsWith("C")) {
            result = "城际";
        }

        return result;
    }

    public static int trainTypeLevel(String aTrainType) {

        // Null, empty or whitespace-only codes rank 1, below every other result.
        if (BlankChecks.isBlank(aTrainType)) {
            return 1;
        }

        String trainType = aTrainType.toUpperCase().trim();

        // Unlisted letters get 5. The full ranking is G 11, C 10, D 9, Z 8, T 7, K 6, unlisted 5,
        // L 2, blank 1.
        int result = 5;

        if (trainType.startsWith("G")) {
            result = 11;

        } else if (trainType.startsWith("C")) {
            result = 10;

        } else if (trainType.startsWith("D")) {
            result = 9;

        } else if (trainType.startsWith("Z")) {
            result = 8;

        } else if (trainType.startsWith("T")) {
            result = 7;

        } else if (trainType.startsWith("K")) {
            result = 6;

        } else if (trainType.startsWith("L")) {
            result = 2;

        }

        return result;
    }

    public static String trainTypeLabel(String type) {

        if (type == null) {
            return null;
        }

        // Unlike trainTypeName, this does not trim, so " T1" yields "普通" here but "特快" there.
        String trainType = type.toUpperCase();
        String result = "普通";

        if (trainType.startsWith("T")) {
            result = "特快T";

        } else if (trainType.startsWith("D")) {
            result = "动车D";

        } else if (trainType.startsWith("Z")) {
            result = "直特Z";

        } else if (trainType.startsWith("G")) {
            result = "高速G";

        } else if (trainType.startsWith("K")) {
            result = "快速K";

        } else if (trainType.startsWith("L")) {
            result = "临时L";

        } else if (trainType.startsWith("C")) {
            result = "城际C";
        }

        return result;

    }
}
