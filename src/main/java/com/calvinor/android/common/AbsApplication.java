/*
 * Abstract application base whose onCreate sets strict-mode policies, creates the default
 * notification channel on Android O and later, records density flags, builds the job dispatcher,
 * derives a device uuid, loads cached configs and updates the rating counters. It then creates the
 * SequenceRegistry and ServerConfig last. The other members read that state: getConfig looks keys
 * up in the cached configs, getStore keeps one FileStorage per key, and showUpdateNotification and
 * getMetadataPath read serverConfig, so they need onCreate to have finished. Subclasses supply the
 * app name and an optional tracker, and getTracker swaps a null tracker for a no-op.
 */
package com.calvinor.android.common;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.calvinor.android.common.async.Dispatcher;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.storage.FileStorage;
import com.calvinor.android.common.util.AppRater;
import com.calvinor.android.common.util.Analytics;
import com.calvinor.android.common.util.DeviceInfo;
import com.calvinor.android.common.util.Installation;
import com.calvinor.android.common.util.ServerConfig;
import com.calvinor.android.common.util.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public abstract class AbsApplication extends Application {
	
	public static String defaultChannelId = "default";

	private static String channelName;
	/**
	 * Filled lazily by getStore, one FileStorage per key; every access is synchronized on the map
	 * itself.
	 */
	private Map<String, FileStorage> storesByName = new HashMap<String, FileStorage>();
	private boolean isHighDensity;
	private boolean isLowDensity;
	private boolean isMediumDensity;
	
	/**
	 * Created in onCreate; Activity reads it directly to enqueue jobs and cancel them by tag.
	 */
	Dispatcher jobManager;
	private String uuid;
	private String identityId;
	private long identityTimestamp;
	
	AppRater appRater;
	Handler handler = new Handler();

	StatusMessage statusMessage;
	JSONObject configs;
	long launchTime;

	public ServerConfig serverConfig;
	
	public SequenceRegistry appHelper;

	/**
	 * Reads serverConfig.host, so serverConfig must already be assigned, which onCreate does as
	 * its last step.
	 */
	private String getMetadataPath() {
		return serverConfig.host + "/app_metadata";
	}

	/**
	 * Lazily creates and caches the store for a key; the lock makes two threads that ask for the
	 * same new key share one instance.
	 */
	public final FileStorage getStore(String key) {
		synchronized (storesByName) {
			FileStorage store = storesByName.get(key);
			if (store == null) {
				storesByName.put(key, store = new FileStorage(this, key));
			}
			return store;
		}
	}

	public final Analytics getTracker() {
		// createTracker is called on every request. A null result falls back to an anonymous
		// Analytics whose four methods do nothing, so callers such as Activity can call start and
		// stop without null checks.
		Analytics tracker = createTracker();
		if (tracker == null) {
			tracker = new Analytics() {

				@Override
				public void trackEvent(Context context, String event) {
				}

				@Override
				public void trackEventWithParams(Context context, String event,
						Map<String, String> params) {
				}

				@Override
				public void start(Context context) {
				}

				@Override
				public void stop(Context context) {
				}
			};
		}
		return tracker;
	}
	
	public HttpClient getHttpClient() {
		return HttpClient.getInstance(this, null);
	}

	public final String getConfig(String key, String defValue) {
		// A stored value wins, even when it is empty; a missing key, or no configs at all, returns
		// defValue unchanged.
		if (configs != null && configs.has(key)) {
			defValue = configs.optString(key);
		}
		return defValue;
	}

	public abstract String getAppName();
	
	public abstract Analytics createTracker();

	public final String getLocale() {
		Configuration config = getResources().getConfiguration();
		Locale locale = config.locale;
		// Lowercases the whole locale string, so en_US becomes en_us; a null locale gives the
		// empty string.
		return locale != null ? locale.toString().toLowerCase() : "";
	}

	public final String getQueryParams() {
		int sdk = android.os.Build.VERSION.SDK_INT;
		String deviceModel = android.os.Build.MODEL;
		String appName = getPackageName();
		int versionCode = DeviceInfo.getVersionCode(this);
		String versionName = DeviceInfo.getVersionName(this);
		String locale = getLocale();
		String countryCode = DeviceInfo.getSimCountryIso2(this);

		String newDataUrl = "";
		// Any exception while encoding leaves newDataUrl empty, so callers get either the full
		// query (appName=...&versionCode=42&versionName=...&lang=...&country=...) or nothing.
		try {
			newDataUrl = "appName=" + HttpClient.urlEncode(appName) + "&versionCode="
					+ versionCode + "&versionName=" + HttpClient.urlEncode(versionName)
					+ "&lang=" + HttpClient.urlEncode(locale) + "&country="
					+ HttpClient.urlEncode(countryCode);
		} catch (Exception e) {
		}
		return newDataUrl;
	}

	public final boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as disconnected.
		return info != null && info.isConnected();
	}

	@Override
	public void onCreate() {
		// The thread policy permits everything, so main-thread disk or network work is not
		// flagged; any failure here is swallowed so startup continues.
		try {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll()
			        .build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		} catch (Throwable e) {}
		super.onCreate();
		
		// Channels exist only from Android O on; the lookup creates the channel only when it is
		// missing.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The id of the channel.
			String id = defaultChannelId;
			// The user-visible name of the channel.
			CharSequence name = "default channel name";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = mNotificationManager.getNotificationChannel(id);
			if (mChannel == null) {
			    mChannel = new NotificationChannel(id, name, importance);
			    mChannel.setShowBadge(true);
			    mNotificationManager.createNotificationChannel(mChannel);
			}
		}
		

		// init res
		float scale = getResources().getDisplayMetrics().density;
		// Below 1 counts as low, 1 up to 1.5 as medium, and 1.5 and above as high; a density of
		// 2.0 sets only isHighDensity.
		isHighDensity = scale >= 1.5;
		isLowDensity = scale < 1;
		isMediumDensity = scale >= 1.0f && scale < 1.5f;

		jobManager = new Dispatcher();
		
		final Installation identity = Installation.getOrCreate(this);
		identityId = identity.id;
		identityTimestamp = identity.time;
		
		// Android id is preferred; the device id is used only when it is empty. If both are
		// empty, uuid stays null.
		String id = DeviceInfo.getAndroidId(this);
		if (TextUtils.isEmpty(id)) {
			id = DeviceInfo.getDeviceId(this);
		}
		if (!TextUtils.isEmpty(id)) {
			try {
				// The id is hashed into a name-based UUID and its dashes are removed, giving 32
				// hex characters; the same id always yields the same value.
				byte[] b = id.getBytes("UTF-8");
				UUID uuid = UUID.nameUUIDFromBytes(b);
				String str = uuid.toString();
				str = str.replace("-", "");
				this.uuid = str;
			} catch (Exception e) {}
		}

		channelName = DeviceInfo.getMetaDataString(this, "UMENG_CHANNEL");
		// Missing manifest meta-data becomes the empty string, so later reads never see null.
		if (channelName == null) { channelName = ""; }

		// Reads a JSON object from a private preferences file and keeps only its configs member;
		// malformed JSON leaves configs null, so getConfig returns defaults.
		if (configs == null) {
			SharedPreferences prefs = this.getSharedPreferences("_appconfigs", Context.MODE_PRIVATE);
			if (prefs != null) {
				String json = prefs.getString("_appconfigs_key", null);
				if (!TextUtils.isEmpty(json)) {
					try {
						JSONObject data = new JSONObject(json);
						configs = data.optJSONObject("configs");
					} catch (Exception e1) {
						configs = null;
					}
				}
			}
		}

		// our rater
		appRater = new AppRater(this);
		AppRater rater = appRater;
		SharedPreferences raterPrefs = PreferenceManager.getDefaultSharedPreferences(rater.application);
		int versionCode = DeviceInfo.getVersionCode(rater.application);
		// A stored 0 means no version has been tracked yet, so the current one is recorded and
		// treated as tracked.
		int trackingVersion = raterPrefs.getInt("APPRATER_KEY_TRACKING_VERSION_CODE", 0);
		if (trackingVersion == 0) {
			SharedPreferences.Editor editor = raterPrefs.edit();
			editor.putInt("APPRATER_KEY_TRACKING_VERSION_CODE", versionCode);
			editor.commit();
			trackingVersion = versionCode;
		}
		// Same version: the first-use date is set only once and the use count goes up by one, e.g.
		// from 3 to 4.
		if (trackingVersion == versionCode) {
			long firstUse = raterPrefs.getLong("APPRATER_KEY_FIRST_USE_DATE", 0L);
			SharedPreferences.Editor editor = raterPrefs.edit();
			if (firstUse == 0L) {
				editor.putLong("APPRATER_KEY_FIRST_USE_DATE", new Date().getTime());
			}
			editor.putInt("APPRATER_KEY_USE_COUNT", raterPrefs.getInt("APPRATER_KEY_USE_COUNT", 0) + 1);
			editor.commit();
		} else {
			// other version: it becomes the tracked one and the counters start again
			SharedPreferences.Editor editor = raterPrefs.edit();
			editor.putInt("APPRATER_KEY_TRACKING_VERSION_CODE", versionCode);
			editor.putLong("APPRATER_KEY_FIRST_USE_DATE", new Date().getTime());
			editor.putInt("APPRATER_KEY_USE_COUNT", 1);
			editor.putInt("APPRATER_KEY_SIGNIFICANT_EVENT_COUNT", 0);
			editor.putBoolean("APPRATER_KEY_RATED_CURRENT_VERSION", false);
			editor.putBoolean("APPRATER_KEY_RATE_DECLINED", false);
			editor.putLong("KEY_REMINDER_REQUEST_DATE", 0L);
			editor.commit();
		}

		// Assigned last, so code that reads serverConfig before onCreate returns sees null.
		appHelper = new SequenceRegistry();
		serverConfig = new ServerConfig();
	}

	public final void showUpdateNotification() {
		// The path always ends in /app_metadata, so it is never blank once serverConfig exists.
		if (!StringUtils.isBlank(getMetadataPath())) {
			// Starts SystemMessageService with the metadata URL, the update text formatted with
			// the app name, a secondary line and the launcher icon resource.
			Intent msgIntent = new Intent(this, com.calvinor.android.common.SystemMessageService.class);
			Bundle b = new Bundle();
			String updateText = String.format(getResources().getString(R.string.kit_update_avalaible),
					getAppName());
			b.putString(SystemMessageService.BASE_URL_KEY, getMetadataPath());
			b.putString(SystemMessageService.UPDATE_TEXT_KEY, updateText);
			b.putString(SystemMessageService.SECONDARY_UPDATE_TEXT_KEY,
					getString(R.string.kit_click_to_view));
			b.putInt(SystemMessageService.UPDATE_ICON_RES_ID_KEY,
					com.calvinor.android.atrain.R.drawable.launcher_icon);
			msgIntent.putExtras(b);
			startService(msgIntent);
		}
	}
}
