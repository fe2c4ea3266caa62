/*
 * Background service that asks a server for a status message, posts an update notification when
 * the server reports a newer version, and broadcasts the outcome. Each intent supplies the
 * notification text, icon and base URL in its extras. fetchStatusMessage reuses the application's
 * message when it is under a minute old, and otherwise downloads and parses fresh JSON. The
 * application's statusMessage, launchTime and configs fields are shared with the rest of the app:
 * a changed message resets launchTime, and a notification is posted only when launchTime is more
 * than five minutes old. Results are broadcast on the action from getStatusAction.
 */
package com.calvinor.android.common;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.calvinor.android.common.util.StringUtils;
import com.calvinor.android.common.http.HttpClient;

import org.json.JSONObject;

public class SystemMessageService extends AsyncService {
	long lastNotifyTime = 0;

	NotificationManager notificationManager;
	SharedPreferences prefs;

	String baseUrl;
	String updateTitle;
	String secondaryUpdateText;
	int iconResId;
	int checkIntervalMillis = 2 * 60 * 1000;

	/**
	 * The package name hash is used as the notification id, so each new update notification
	 * replaces the previous one.
	 */
	public static int getPackageHash(Context context) {
		Context ctx = context.getApplicationContext();
		String pname = ctx.getPackageName();
		int pn = pname.hashCode();
		return pn;
	}

	public static String getStatusAction(Application context) {
		String pkgName = context.getPackageName();
		Class<SystemMessageService> cls = SystemMessageService.class;
		String name = cls.getName();
		// With no dot, lastIndexOf gives -1 and i is 0, so the whole name is kept. A package
		// com.sample.app gives com.sample.app.SystemMessageService.
		int i = name.lastIndexOf('.') + 1;
		StringBuilder action = new StringBuilder();
		action.append(pkgName).append(".");
		if (i > 0) {
			action.append(name.substring(i));
		} else {
			action.append(name);
		}
		return action.toString();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	public static String UPDATE_TEXT_KEY = "SYSTEM_MESSAGE_UPDATE_NOTIFY_TEXT";
    public static String UPDATE_ICON_RES_ID_KEY = "SYSTEM_MESSAGE_UPDATE_NOTIFY_ICON_RES_ID";
    public static String SECONDARY_UPDATE_TEXT_KEY = "SYSTEM_MESSAGE_SECONDARY_UPDATE_NOTIFY_TEXT";
    public static String BASE_URL_KEY = "SYSTEM_MESSAGE_BASE_URL";
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle ext = intent.getExtras();
		// An intent without extras triggers neither a fetch nor a broadcast.
		if(ext != null) {
			updateTitle = ext.getString(UPDATE_TEXT_KEY);
            // A missing int reads as 0.
            iconResId = ext.getInt(UPDATE_ICON_RES_ID_KEY);
            secondaryUpdateText = ext.getString(SECONDARY_UPDATE_TEXT_KEY);
            baseUrl = ext.getString(BASE_URL_KEY);

			final StatusMessage sm = fetchStatusMessage();
			AbsApplication application = (AbsApplication) getApplication();

			if (sm == null) {
				// broadcast failed fetch status message message
				String act = getStatusAction(application);
				// The failure broadcast carries no extras, unlike the success broadcast below.
				Intent resultStatusIntent = new Intent(act);
				sendBroadcast(resultStatusIntent);
			} else {
				PackageInfo pi = null;
				try {
					pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
				}

				// If the package info cannot be read, nothing is broadcast at all.
				if (pi != null) {
					int versionCode = pi.versionCode;
					//
					// check if we need to notify user about the new version
					//
					boolean notify = false;

					if (sm.versionCode > versionCode) {
						String pageURL = sm.pageURL;
						if (!StringUtils.isBlank(pageURL)) {
							long now = System.currentTimeMillis();

							long waitTime = now - application.launchTime;

							// launchTime is reset to 0 whenever a changed message arrives, so the
							// first check after that notifies at once. Setting it to now then
							// holds back further notifications for five minutes.
							if (waitTime > 5 * 60 * 1000) {
								// update app launch time
								application.launchTime = now;

								notify = true;
								String updateMessage = sm.updateMessage;
								int iconId = iconResId;
								String contentTitle = updateTitle;
								long when = System.currentTimeMillis();
								Context context = getApplicationContext();
								// Falls back to the text from the intent when the server gave no
								// update message.
								String contentText = StringUtils.isBlank(updateMessage) ? secondaryUpdateText : updateMessage;  
								Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageURL));
								PendingIntent contentIntent = PendingIntent.getActivity(SystemMessageService.this, 0, notificationIntent, 0);

								NotificationCompat.Builder builder = new NotificationCompat.Builder(this, AbsApplication.defaultChannelId)
										.setSmallIcon(iconId)
										.setContentTitle(contentTitle)
										.setContentText(contentText)
										.setDefaults(Notification.DEFAULT_SOUND)
										.setAutoCancel(true)
										.setContentIntent(contentIntent)
										.setWhen(when);

								Notification notification = builder.build();

								int notificationId = getPackageHash(context);

								notificationManager.notify(notificationId, notification);

							}
						}
					}

					// broadcast to update status message dialog
					Intent resultStatusIntent = new Intent(getStatusAction(application));
					Bundle b = new Bundle();
					// update says the server version is newer even when the five-minute wait held
					// back the notification. notify is true only when a notification was posted on
					// this call.
					b.putSerializable("sm", sm);
					b.putBoolean("notify", notify);
					b.putBoolean("update", sm.versionCode > versionCode);
					resultStatusIntent.putExtras(b);
					sendBroadcast(resultStatusIntent);
				}
			}
		}
	}

	/**
	 * Any exception, including a network failure, unparsable JSON or a missing versionCode, makes
	 * this return null, and the caller then broadcasts a failure.
	 */
	private StatusMessage fetchStatusMessage() {
		StatusMessage sm= null;
		try {
	
			AbsApplication application = (AbsApplication) getApplication();
			sm = application.statusMessage;
			// updateTime 1,000,000 plus 60,000 is 1,060,000, which is above a now of 1,030,000, so
			// the cached message is used. At 1,060,000 or later a new request is made.
			if (sm != null && sm.updateTime + 60 * 1000 > System.currentTimeMillis()) {
				StringBuilder builder = new StringBuilder();
				builder.append(getPackageName()).append(" : use cached status message");
			} else {
				sm = new StatusMessage();
				
				// fetch from server
				HttpClient client = application.getHttpClient();
				
				String queryParams = application.getQueryParams();
				String url = baseUrl + "?" + queryParams;
				
				// fetch url
				String contentResult = client.fetchUrl(url);
				
				JSONObject json = new JSONObject(contentResult);

				String message = null;
				String updateMessage = null;
				String pageURL = json.optString("pageURL");
				String versionName = json.optString("versionName");
				// getInt throws when versionCode is absent or not a number, while the optString
				// fields fall back to empty strings.
				int versionCode = json.getInt("versionCode");
				message = json.optString("message");
				updateMessage = json.optString("updateMessage");
				boolean forceUpdate = json.optBoolean("forceUpdate"); 
				sm.pageURL = pageURL;
				sm.versionCode = versionCode;
				sm.versionName = versionName;
				sm.message = message;
				sm.updateMessage = updateMessage;
				sm.forceUpdate = forceUpdate;
				sm.extras = json.optString("extras");
				sm.updateTime = System.currentTimeMillis();

				// The comparison uses StatusMessage.equals. Only a changed message replaces the
				// stored one and resets launchTime, so an unchanged message keeps its older
				// updateTime.
				boolean equals = application.statusMessage != null && application.statusMessage.equals(sm);
				if (!equals) {
					// reset launchTime
					application.launchTime = 0;
					application.statusMessage = sm;
				}
				
				// application configs
				if (!TextUtils.isEmpty(contentResult)) {
					application.configs = json.optJSONObject("configs");
					// The raw response is kept in private preferences, and commit writes it before
					// returning.
					SharedPreferences.Editor editor = getSharedPreferences("_appconfigs", Context.MODE_PRIVATE).edit();
					editor.putString("_appconfigs_key", contentResult);
					editor.commit();
				}
			}
		} catch(Exception ex) {
			sm = null;
		}
		return sm;
	}
}
