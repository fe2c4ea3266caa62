/*
 * Reads app and device identifiers from the package manager, telephony service and secure
 * settings. Each getter swallows failures and returns null, or 0 for the version code, so callers
 * must handle missing values. getDeviceId checks the phone-state permission first, through
 * hasPermission from API 23 on.
 */
package com.calvinor.android.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

final public class DeviceInfo {
	
	/**
	 * null if the package lookup fails.
	 */
	public static String getVersionName(Context context) {
		String retval = null;
		try {
			retval = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return retval;
	}

	/**
	 * 0 if the package lookup fails.
	 */
	public static int getVersionCode(Context context) {
		int retval = 0;
		try {
			retval = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return retval;
	}
	
	/**
	 * Throwable is caught, so a missing telephony service or any other error gives null.
	 */
	public static String getSimCountryIso2(Context context) {
		try {
		    return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
		} catch (Throwable t) {
			return null;
		}
	}
	
	public static String getAndroidId(Context context) {
		try {
			String id = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID); 
			// One fixed ANDROID_ID value is treated as no id and gives null.
			if (null != id && id.equals("9774d56d682e549c")){
				return null;
			}
			return id;
		} catch (Throwable t){
			return null;
		}
	}
	
    /**
     * Calls Context.checkSelfPermission by reflection; if that fails, e.g. the method is absent,
     * it falls back to checkPermission with this process's pid and uid.
     */
    private static boolean hasPermission(Context context, final String permission) {
    	try {
	        Method checkSelfPermission = Context.class.getMethod("checkSelfPermission", String.class);
	        return ((Integer) checkSelfPermission.invoke(context, permission)) == PackageManager.PERMISSION_GRANTED;
    	} catch (Throwable t) {
    		return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    	}
    }
	
	/**
	 * Calling after the app has got the READ_PHONE_STATE permission if have. 
	 */
	public static String getDeviceId(Context context) {
		try {
			final boolean canGet;
			// Below API 23 permissions are granted at install time, so a plain check is enough.
			if (Build.VERSION.SDK_INT < 23){
				canGet = context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
			} else{
				canGet = hasPermission(context, Manifest.permission.READ_PHONE_STATE); 
			}
			if (canGet){
				String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				// An all-zero id, e.g. "000000000000000", counts as no id.
				if (null != deviceId && deviceId.matches("0+")){
					return null;
				} else{
					return deviceId;
				}
			}else {
				return null;
			}
		} catch (Throwable t){
			return null;
		}
	}
	
	public static String getMetaDataString(Context context, String key){
		String retval = null;
		try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // A missing key gives null; a missing meta-data bundle throws here and is caught, also
            // giving null.
            retval = bundle.getString(key);
		}catch (Exception e) {
		}
		return retval;
	}
}
