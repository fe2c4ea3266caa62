/*
 * Forwards lifecycle and event tracking calls to the Umeng MobclickAgent through one lazily
 * created shared instance; every method does nothing when the context is null.
 */
package com.calvinor.android.common.analytics;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class Analytics implements com.calvinor.android.common.util.Analytics {

    private Analytics() {
    }

    private volatile static Analytics instance = null;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the class lock stops two threads from both
     * creating one.
     */
    public static Analytics getInstance() {
        if (instance == null) {
            synchronized (Analytics.class) {
                if (instance == null) {
                    instance = new Analytics();
                }
            }
        }
        return instance;
    }

    @Override
    public final void stop(Context context) {
        if (context != null) {
            // Failures from the agent are swallowed here, while the two tracking methods below let
            // them reach the caller.
            try {
                MobclickAgent.onPause(context);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    @Override
    public final void start(Context context) {
        if (context != null) {
            try {
                MobclickAgent.onResume(context);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    @Override
    public final void trackEvent(Context context, String id) {
        if (context != null) {
            MobclickAgent.onEvent(context, id);
        }
    }

    @Override
    public final void trackEventWithParams(Context context, String id, Map<String, String> values) {
        if (context != null) {
            MobclickAgent.onEvent(context, id, values);
        }
    }
}
