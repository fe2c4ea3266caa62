/*
 * Decides when to ask the user to rate the app, from counters kept in the default shared
 * preferences. trackAppUse writes them: it counts uses per version code and, when the version code
 * changes, resets every stored field so each release is judged afresh. shouldShowRatePrompt reads
 * those fields and needs enough elapsed days and uses, more significant events than the minimum,
 * no decline, no rating for this version and no recent reminder request. The mark and update
 * methods store the user's answer, which later calls of shouldShowRatePrompt read.
 */
package com.calvinor.android.common.utils;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

public class AppRater {
	Application application;
	/**
	 * Once true, shouldShowRatePrompt returns true without reading any preference.
	 */
	boolean prompted = false;
	
	/**
	 * Thresholds read by shouldShowRatePrompt; the day values are turned into milliseconds there.
	 */
	int minDaysSinceFirstUse = 20;
	int minUseCount = 20;
	int minSignificantEvents = 1;
	int reminderIntervalDays = 5;

	
	private final String firstUseDateKey = "APPRATER_KEY_FIRST_USE_DATE";
	private final String trackingVersionCodeKey = "APPRATER_KEY_TRACKING_VERSION_CODE";
	private final String useCountKey = "APPRATER_KEY_USE_COUNT";
	private final String significantEventCountKey = "APPRATER_KEY_SIGNIFICANT_EVENT_COUNT";
	private final String ratedCurrentVersionKey = "APPRATER_KEY_RATED_CURRENT_VERSION";
	private final String rateDeclinedKey = "APPRATER_KEY_RATE_DECLINED";
	private final String reminderRequestDateKey = "KEY_REMINDER_REQUEST_DATE";
	
	public AppRater(Application application) {
		this.application = application;
	}
	
	public final boolean shouldShowRatePrompt() {
		if (prompted) {
			return true;
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
			
			long firstUseDate = prefs.getLong(firstUseDateKey, 0L);
			Date now = new Date();
			long currentTime = now.getTime();
			// 20 * 24 * 3600 * 1000L is 1,728,000,000 ms, so exactly 20 days already passes. A
			// missing first-use date reads as 0 and passes too, leaving the use count to hold back
			// untracked installs.
			if (currentTime - firstUseDate < minDaysSinceFirstUse * 24 * 3600 * 1000L) {
				return false;				
			}
			
			int useCount = prefs.getInt(useCountKey, 0);
			// Strictly more uses are needed: with a minimum of 20, the prompt waits for the 21st
			// tracked use.
			if (useCount <= minUseCount) {
				return false;
			}
			
			int significantEventCount = prefs.getInt(significantEventCountKey, 0);
			// Likewise, a minimum of 1 means at least 2 significant events.
			if (significantEventCount <= minSignificantEvents) {
				return false;
			}
			
			boolean alreadyDeclined = prefs.getBoolean(rateDeclinedKey, false);
			if (alreadyDeclined) {
				return false;
			}
			
			if (prefs.getBoolean(ratedCurrentVersionKey, false)) {
				return false;
			}
			
			// A stored 0 means no reminder was asked for, and the gap since 0 passes; otherwise
			// more than 5 days (432,000,000 ms) must have gone by.
			long lastRequestingTime = prefs.getLong(reminderRequestDateKey, 0L);
			if (currentTime - lastRequestingTime <= reminderIntervalDays * 24 * 3600 * 1000L) {  // user requested remind me later
				return false;				
			}
			
			return true;
		}
	}
	
	public final void trackAppUse() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
		int currentVersionCode = AppUtils.getVersionCode(application);
		int trackingVersionCode = prefs.getInt(trackingVersionCodeKey, 0);
		// A 0 here means nothing is stored yet; saving the current code makes this first run count
		// as the same version instead of triggering a reset.
		if (trackingVersionCode == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(trackingVersionCodeKey, currentVersionCode);
			editor.commit();
			trackingVersionCode = currentVersionCode;
		}
		
		// Same version: stamps the first-use date only once and adds one to the use count, both in
		// one commit.
		if (trackingVersionCode == currentVersionCode) {
			long firstUseDate = prefs.getLong(firstUseDateKey, 0L);
			
			SharedPreferences.Editor editor = prefs.edit();
			if (firstUseDate == 0) {
				editor.putLong(firstUseDateKey, (new Date()).getTime());
			}
			
			int useCount = prefs.getInt(useCountKey, 0);
			useCount++;
			editor.putInt(useCountKey, useCount);
			
			editor.commit();
		} else {
			// Version changed: every field is rewritten, so the new version starts with one use,
			// no events and no rating, decline or reminder on record.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(trackingVersionCodeKey, currentVersionCode);
			editor.putLong(firstUseDateKey, (new Date()).getTime());
			editor.putInt(useCountKey, 1);
			editor.putInt(significantEventCountKey, 0);
			editor.putBoolean(ratedCurrentVersionKey, false);
			editor.putBoolean(rateDeclinedKey, false);
			editor.putLong(reminderRequestDateKey, 0L);
			editor.commit();
		}
	}
	
	/**
	 * Holds the prompt back until trackAppUse sees a new version code and clears the flag.
	 */
	public final void markRatedCurrentVersion() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
		editor.putBoolean(ratedCurrentVersionKey, true);
		editor.commit();
	}
	
	/**
	 * Holds the prompt back until a version change clears the flag.
	 */
	public final void markRateDeclined() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
		editor.putBoolean(rateDeclinedKey, true);
		editor.commit();
	}
	
	/**
	 * Stores the current time, so the prompt stays hidden for the next reminderIntervalDays.
	 */
	public final void updateReminderRequestDate() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
		editor.putLong(reminderRequestDateKey, (new Date()).getTime());
		editor.commit();
	}
}
