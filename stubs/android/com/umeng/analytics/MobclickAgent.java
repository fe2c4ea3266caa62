/*
 * Stand-in for the Umeng analytics SDK, which no registry serves: the app's tracker calls it and
 * nothing is recorded or sent.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public final class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String id) {
    }

    public static void onEvent(Context context, String id, Map<String, String> values) {
    }
}
