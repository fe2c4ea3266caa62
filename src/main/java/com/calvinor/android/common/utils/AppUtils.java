package com.calvinor.android.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Static helpers that read this package's info, the device build and the default shared
 * preferences.
 */
public class AppUtils {
	/*********************************************************
	 * Records the current version code as the viewed changelog version.
	 * 
	 * @return true if the version grew since a previously recorded
	 *         changelog version, false otherwise.
	 *********************************************************/
	public static boolean hasChangelogChanged(Context context) {
		boolean ret = false;
		int currVersion = getVersionCode(context);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String KEY_CHANGELOG_VERSION_VIEWED = "KEY_CHANGELOG_VERSION_VIEWED";
		int lastVersion = prefs.getInt(KEY_CHANGELOG_VERSION_VIEWED, 0);
		// A stored 0 means nothing was recorded. The version is stored, but the method reports no
		// change, so a fresh install gives false. Example: stored 12, current 13 gives true and
		// stores 13. The next call gives false.
		if (lastVersion < currVersion) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(KEY_CHANGELOG_VERSION_VIEWED, currVersion);
			editor.commit();
			ret = (lastVersion != 0);
		}
		
		return ret;
	}
	
	/********************************************************************************
	 * Returns the application version name(such as 1.1).
	 * 
	 * @return The version name of the application, if not found, returns null.
	 ********************************************************************************/
	public static String getVersionName(Context context) {
		String ret = null;
		try {
			// Flags 0 request no extra package details. If the package is not found, the method
			// returns null.
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ret = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing.
		}
		
		return ret;
	}

	/********************************************************************************
	 * Returns the application version code.
	 * 
	 * @return The version code of the application, if not found, returns 0.
	 ********************************************************************************/
	public static int getVersionCode(Context context) {
		// 0 doubles as "unknown" here. AppRater treats a stored 0 as "never tracked".
		int ret = 0;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ret = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing.
		}
		
		return ret;
	}
	
	/********************************************************************************
	 * Returns the device information
	 * 
	 * @return Android device model(Android,SDK version).
	 ********************************************************************************/
	public static String getDeviceInfo() {
		String sdk = Build.VERSION.SDK;
		// Build.VERSION.SDK is the API level as a string, giving the model name followed by
		// "(Android,8)".
		return Build.MODEL + "(Android," + sdk + ")";
	}
	
	public static String getPackageAndVersion(Context context) {
		// Example: "com.example.app(12)".
		return context.getPackageName() + "(" + AppUtils.getVersionCode(context) + ")";
	}

	/********************************************************************************
	 * Returns the current locale string
	 * 
	 * @return The current locale  string
	 ********************************************************************************/
	public static String getLocaleString(Context context) {
		String ret = "";
		Locale locale = context.getResources().getConfiguration().locale;
		
		if (locale != null) {
			// Locale.toString joins language and country with an underscore, so "en_US" becomes
			// "en_us". A null locale gives "".
			ret = locale.toString().toLowerCase();
		}
		
		return ret;
	}
}
