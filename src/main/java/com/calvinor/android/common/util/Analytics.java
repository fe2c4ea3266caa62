/*
 * Declares the tracking hooks an analytics backend implements: starting and stopping tracking with
 * a context, and recording named events with or without string parameters.
 */
package com.calvinor.android.common.util;

import android.content.Context;

import java.util.Map;

public interface Analytics {

    /**
     * Starts tracking.
     */
    void start(Context context);
    
    /**
     * Stops tracking.
     */
    void stop(Context context);
    
    /**
     * Tracks an event.
     */
    void trackEvent(Context context, String eventName);
    
    void trackEventWithParams(Context context, String eventName, Map<String,String> params);
}
