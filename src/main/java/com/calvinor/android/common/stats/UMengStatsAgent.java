/*
 * Forwards analytics calls to the UMeng MobclickAgent SDK through one lazily created shared
 * instance. Only pause, resume and event calls reach the SDK, and each of them is skipped when the
 * context is null; the session and dispatch methods do nothing.
 */
package com.calvinor.android.common.stats;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.calvinor.android.common.utils.IStatsAgent;

/**
 * <p>
 * Statistics Agent.
 * </p>
 * 
 */
public class UMengStatsAgent implements IStatsAgent {

	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly
	 * constructed object to another thread.
	 */
	private static volatile UMengStatsAgent instance = null;

	private UMengStatsAgent() {
		super();
	}

	public static UMengStatsAgent getInstance() {
		if (instance == null) {
			synchronized (UMengStatsAgent.class) {
				if (instance == null) {
					instance = new UMengStatsAgent();
				}
			}
		}
		return instance;
	}

	@Override
	public final void dispatchEvents() {
	}

	@Override
	public final void endSession() {
	}

	@Override
	public final void onPause(Context context) {
		// Exceptions from the SDK are dropped here, so a failing call does not escape into the
		// caller's lifecycle callback.
		try {
			if (context != null) {
				MobclickAgent.onPause(context);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public final void onResume(Context context) {
		try {
			if (context != null) {
				MobclickAgent.onResume(context);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public final void startSession() {
	}

	@Override
	public final void trackEvent(Context context, String eventId) {
		if (context != null) {
			MobclickAgent.onEvent(context, eventId);
		}
	}

	@Override
	public final void trackEventWithLabel(Context context, String eventId,
			String label) {
		if (context != null) {
			MobclickAgent.onEvent(context, eventId, label);
		}
	}
}
