/*
 * Holds an empty concurrent map from string keys to integer counters, with a start value of 0 and
 * a step of 1.
 */
package com.calvinor.android.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SequenceRegistry {

	private static int INITIAL_VALUE = 0;
	private static int COUNT_STEP = 1;

	private Map<String, Integer> counters;

	public SequenceRegistry() {
		counters = new ConcurrentHashMap<String, Integer>();
	}

}
