/*
 * Holds two static state codes, empty as 0 and loaded as 1, and a concurrent map from string keys
 * to integer states.
 */
package com.calvinor.android.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataStatus {
    private static int stateEmpty = 0;
    private static int stateLoaded = 1; 
    private Map<String, Integer> statuses = new ConcurrentHashMap<String, Integer>();
}
