package com.calvinor.android.common;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.calvinor.android.common.util.AppRater;
import com.calvinor.android.common.util.StoreChecker;

import java.util.Date;

/**
 * Decides whether to show the rate dialog and stores the user's choice.
 */
public final class LauncherSupport$5 implements Runnable {
	final LauncherSupport launcher;

	public LauncherSupport$5(LauncherSupport support) {
		launcher = support;
	}

	public final void run() {
		LauncherSupport support = launcher;
		final AppRater appRater = support.application.appRater;
		// Nothing is shown when there is no rater or the activity is not in front.
		if ((appRater == null) || (!support.activity.isResumed))
			return;
		boolean bool = appRater.enabled;
		SharedPreferences prefs = null;
		long l = 0L;
		long now = 0L;
		// An enabled rater shows at once; the date and counter checks below run only when it is
		// disabled.
		int i = bool ? 1 : 0;
		if (!bool) {
			prefs = PreferenceManager
					.getDefaultSharedPreferences(appRater.application);
			l = prefs.getLong("APPRATER_KEY_FIRST_USE_DATE", 0);
			now = new Date().getTime();
			// All conditions must hold: time since first use, use count, event count, not
			// declined, and time since the last reminder.
			i = (now - l >= 86400 * appRater.usesUntilPrompt)
					&& (prefs.getInt("APPRATER_KEY_USE_COUNT", 0) > appRater.daysUntilPrompt)
					&& (prefs.getInt("APPRATER_KEY_SIGNIFICANT_EVENT_COUNT", 0) > appRater.significantEventsUntilPrompt)
					&& (!prefs.getBoolean("APPRATER_KEY_RATE_DECLINED", false))
					&& (now - prefs.getLong(
							"KEY_REMINDER_REQUEST_DATE", 0) > 86400 * appRater.remindInterval) ? 1
					: 0;
		}
		// The dialog needs a network connection and an available market as well.
		if ((i != 0)
				&& (support.application.isNetworkConnected())
				&& (StoreChecker.isMarketAvailable(support.activity)))
			new AlertDialog.Builder(support.activity)
					.setMessage(support.message)
					.setTitle(support.title)
					.setNegativeButton(
							support.negativeText,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									SharedPreferences.Editor editor = PreferenceManager
											.getDefaultSharedPreferences(appRater.application).edit();
									// Remind later: stores now, which restarts the reminder
									// interval.
									editor.putLong("KEY_REMINDER_REQUEST_DATE", new Date().getTime());
									editor.commit();
								}
							})
					.setPositiveButton(
							support.positiveText,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									SharedPreferences.Editor editor = PreferenceManager
											.getDefaultSharedPreferences(appRater.application).edit();
									editor.putBoolean("APPRATER_KEY_RATED_CURRENT_VERSION", true);
									editor.commit();
								}
							})
					.setNeutralButton(support.neutralText,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									SharedPreferences.Editor editor = PreferenceManager
											.getDefaultSharedPreferences(appRater.application).edit();
									// Declining sets the flag that blocks all later prompts in the
									// check above.
									editor.putBoolean("APPRATER_KEY_RATE_DECLINED", true);
									editor.commit();
								}
							}).show();
	}
}
