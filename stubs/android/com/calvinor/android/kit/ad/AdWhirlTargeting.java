/*
 * Stand-in for the ad network layer, which is not rebuilt: targeting keywords are dropped.
 */
package com.calvinor.android.kit.ad;

public final class AdWhirlTargeting {

    public static void setKeywords(String keywords) {
    }
}
