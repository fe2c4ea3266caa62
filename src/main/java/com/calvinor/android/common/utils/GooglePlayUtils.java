/*
 * Reports whether either of two store package names is installed, by asking the package manager
 * for each and treating a failed lookup as absent.
 */
package com.calvinor.android.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayUtils {
	private static boolean hasPackage(Context context, String packageName) {
		boolean ret = false;
		
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			ret = true;
		} catch (PackageManager.NameNotFoundException e) {
			// do nothing
		}
		
		
		return ret;
	}
	
	public static boolean isGooglePlayInstalled(Context context) {
		return hasPackage(context, "com.android.vending") || hasPackage(context, "com.google.market");
	}

}
