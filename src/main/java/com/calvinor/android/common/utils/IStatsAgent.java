/*
 * Contract for an analytics backend: session start and end, per-activity resume and pause hooks,
 * named events with optional labels, and event dispatch.
 */
package com.calvinor.android.common.utils;

import android.content.Context;

public interface IStatsAgent {
	public abstract void trackEvent(Context context, String eventKey);
	public abstract void trackEventWithLabel(Context context, String eventKey, String label);
	public abstract void startSession();
	public abstract void endSession();
	public abstract void onResume(Context context);
	public abstract void onPause(Context context);
	public abstract void dispatchEvents();
}
