/*
 * Helper that holds an activity and its application to drive launch-time prompts.
 * SystemMessageReceiver handles broadcasts: with a StatusMessage extra it may show a forced-update
 * dialog and passes the message on to a listening activity; without one it reschedules
 * showUpdateNotification six seconds later, up to three times. DelayedLaunchTask uses the rating
 * counters in the default preferences to decide whether to show a rate dialog, and each of its
 * three buttons writes one preference. The caller sets the public rate strings before the task
 * runs.
 */
package com.calvinor.android.common;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import com.calvinor.android.common.util.AppRater;
import com.calvinor.android.common.util.DeviceInfo;
import com.calvinor.android.common.util.StoreChecker;
import com.calvinor.android.common.util.StringUtils;

import java.util.Date;

public final class LauncherSupport {

	/**
	 * Inner, non-static class, so it reads the enclosing helper's activity, application, handler
	 * and pollCount.
	 */
	public final class SystemMessageReceiver extends BroadcastReceiver {
		public SystemMessageReceiver() {
		}

		public SystemMessageReceiver(byte unused) {
			this();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey("sm")) {
				// status message
				
				final StatusMessage statusMessage = (StatusMessage) extras.getSerializable("sm");
				boolean notification = extras.getBoolean("notify", true);

				// check the current version is smaller than statusMessage version.

				if (statusMessage != null) {
					// A remote version code higher than the installed one means an update exists.
					boolean smallerThanRemote = statusMessage.versionCode > DeviceInfo.getVersionCode(application);

					// The dialog needs all four: the activity in the foreground, a newer remote
					// version, the forced-update flag, and notify not false, which defaults to
					// true.
					if (activity.isResumed && smallerThanRemote && statusMessage.forceUpdate && notification) {
						final String message = statusMessage.updateMessage;
						final String pageUrl = statusMessage.pageURL;

						// must have viewing url
						if (!StringUtils.isBlank(pageUrl)) {
							// show the dialog
							String defaultMessage = String.format(activity.getResources().getString(R.string.kit_update_avalaible), application.getAppName());
							// When not blank, the server's message replaces the default text;
							// either one is rendered as HTML.
							String dialogMessage = defaultMessage;
							if (!StringUtils.isBlank(message)) {
								dialogMessage = message;
							}

							new AlertDialog.Builder(activity)
							.setMessage(Html.fromHtml(dialogMessage))
							.setTitle(application.getAppName())
							.setPositiveButton(activity.getString(R.string.kit_click_to_view), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
									// Cancels the update notification, identified by the package
									// hash, before opening the page.
									notificationManager.cancel(SystemMessageService.getPackageHash(activity));
									Intent webIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(pageUrl));
									activity.startActivity(webIntent);
								}
							})
							.show();
						}
					}
					
					if (activity instanceof StatusMessageListener) {
						((StatusMessageListener) activity).onStatusMessage(statusMessage);
					}
				}
			} else {
				// Broadcasts without a message push pollCount to 1, 2 and 3, and each schedules a
				// retry; the fourth stops. removeCallbacks keeps at most one retry pending.
				pollCount++;
				if (pollCount < 4) {
					handler.removeCallbacks(updateCheckRunnable);
					handler.postDelayed(updateCheckRunnable, 6 * 1000);
				}
			}
		}
	}

	Runnable updateCheckRunnable = new Runnable() {
		@Override
		public void run() {
			application.showUpdateNotification();
		}
	};

	
	/**
	 * Counts the broadcasts that arrived without a status message.
	 */
	int pollCount = 0;
	
	//
	// rate string
	//
	public String rateTitle;
	public String rateMessage;
	public String rateNoText;
	public String rateSureText;
	public String rateLaterText;
	public String changelogTitle;
	public boolean isStatusMessageListener;
	public String extraText;
	public boolean isDismissible;

	public AbsApplication application;
	public Activity activity;
	public Handler handler = new Handler();
	public SystemMessageReceiver systemMessageReceiver;

	public LauncherSupport(Activity activity) {
		this.activity = activity;
		this.application = (AbsApplication) activity.getApplication();
	}

	public static final class DelayedLaunchTask implements Runnable {
		final LauncherSupport launcher;

		public DelayedLaunchTask(LauncherSupport support) {
			launcher = support;
		}

		public final void run() {
			LauncherSupport support = launcher;
			final AppRater appRater = support.application.appRater;
			// Does nothing unless the rater exists and the activity is still resumed when the
			// delayed task runs.
			if ((appRater == null) || (!support.activity.isResumed))
				return;
			boolean bool = appRater.enabled;
			SharedPreferences prefs = null;
			long l = 0L;
			long now = 0L;
			// An enabled rater sets i to 1 and skips every counter check; otherwise i comes from
			// the checks below.
			int i = bool ? 1 : 0;
			if (!bool) {
				prefs = PreferenceManager
						.getDefaultSharedPreferences(appRater.application);
				// With daysUntilPrompt 3, the first use must be at least 259200000 ms ago; the use
				// and event counts must strictly exceed their thresholds.
				l = prefs.getLong("APPRATER_KEY_FIRST_USE_DATE", 0);
				now = new Date().getTime();
				// All conditions must hold: days since first use, use count, event count, not
				// declined, not rated, and days since the last reminder.
				i = (now - l >= 86400000L * appRater.daysUntilPrompt)
						&& (prefs.getInt("APPRATER_KEY_USE_COUNT", 0) > appRater.usesUntilPrompt)
						&& (prefs.getInt("APPRATER_KEY_SIGNIFICANT_EVENT_COUNT", 0) > appRater.significantEventsUntilPrompt)
						&& (!prefs.getBoolean("APPRATER_KEY_RATE_DECLINED", false))
						&& (!prefs.getBoolean("APPRATER_KEY_RATED_CURRENT_VERSION", false))
						&& (now - prefs.getLong(
								"KEY_REMINDER_REQUEST_DATE", 0) > 86400000L * appRater.remindInterval) ? 1
						: 0;
			}
			// The dialog also needs a network connection and an available market.
			if ((i != 0)
					&& (support.application.isNetworkConnected())
					&& (StoreChecker.isMarketAvailable(support.activity)))
				new AlertDialog.Builder(support.activity)
						.setMessage(support.rateMessage)
						.setTitle(support.rateTitle)
						.setNegativeButton(
								support.rateLaterText,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										SharedPreferences.Editor editor = PreferenceManager
												.getDefaultSharedPreferences(appRater.application).edit();
										// Restarts the reminder interval from now.
										editor.putLong("KEY_REMINDER_REQUEST_DATE", new Date().getTime());
										editor.commit();
									}
								})
						.setPositiveButton(
								support.rateSureText,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										SharedPreferences.Editor editor = PreferenceManager
												.getDefaultSharedPreferences(appRater.application).edit();
										// Blocks further prompts until a version change resets the
										// flag in AbsApplication.onCreate.
										editor.putBoolean("APPRATER_KEY_RATED_CURRENT_VERSION", true);
										editor.commit();
									}
								})
						.setNeutralButton(support.rateNoText,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										SharedPreferences.Editor editor = PreferenceManager
												.getDefaultSharedPreferences(appRater.application).edit();
										// Declining likewise stops prompts until a version change
										// resets it.
										editor.putBoolean("APPRATER_KEY_RATE_DECLINED", true);
										editor.commit();
									}
								}).show();
		}
	}
}
