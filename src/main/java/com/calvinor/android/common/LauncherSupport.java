package com.calvinor.android.common;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import com.calvinor.android.common.util.DeviceInfo;
import com.calvinor.android.common.util.StringUtils;

/**
 * Holds the update-check receiver, rate-dialog texts and the owning activity and application.
 */
public final class LauncherSupport {

	public final class SystemMessageReceiver extends BroadcastReceiver {
		private SystemMessageReceiver() {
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
					// The dialog appears only when the remote version is newer, the update is
					// forced, notify was not false and the activity is resumed.
					boolean smallerThanRemote = statusMessage.versionCode > DeviceInfo.getVersionCode(application);

					if (activity.isResumed && smallerThanRemote && statusMessage.forceUpdate && notification) {
						final String message = statusMessage.updateMessage;
						final String pageUrl = statusMessage.pageURL;

						// must have viewing url
						if (!StringUtils.isBlank(pageUrl)) {
							// show the dialog
							String defaultMessage = String.format(activity.getResources().getString(R.string.kit_update_avalaible), application.getAppName());
							String _message = defaultMessage;
							// A non-blank server message replaces the default update text; both
							// are rendered as HTML.
							if (!StringUtils.isBlank(message)) {
								_message = message;
							}

							new AlertDialog.Builder(activity)
							.setMessage(Html.fromHtml(_message))
							.setTitle(application.getAppName())
							.setPositiveButton(activity.getString(R.string.kit_click_to_view), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
									// Opening the page also removes the update notification, whose
									// id is the package hash.
									notificationManager.cancel(SystemMessageService.getPackageHash(activity));
									Intent webIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(pageUrl));
									activity.startActivity(webIntent);
								}
							})
							.show();
						}
					}
					
					// Listeners get every status message, even when no dialog was shown.
					if (activity instanceof StatusMessageListener) {
						((StatusMessageListener) activity).onStatusMessage(statusMessage);
					}
				}
			} else {
				// Broadcasts without a status message trigger a retry after 6 seconds, up to three
				// retries.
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

	
	int pollCount = 0;
	
	//
	// rate string
	//
	public String title;
	public String message;
	public String neutralText;
	public String positiveText;
	public String negativeText;
	public String extraText;
	public boolean isDismissible;

	public AbsApplication application;
	public Activity activity;
	public Handler handler = new Handler();
	public SystemMessageReceiver messageReceiver;

	public LauncherSupport(Activity activity) {
		this.activity = activity;
		this.application = (AbsApplication) activity.getApplication();
	}
}
