/*
 * Detects an installed Play Store app by looking up either of two package names;
 * isPackageInstalled treats NameNotFoundException as not installed.
 */
package com.calvinor.android.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

final public class StoreChecker {
	private static boolean isPackageInstalled(Context context, String pkgName) {
		boolean found = false;
        try {
            context.getPackageManager().getPackageInfo(pkgName, 0);
            found = true;
        }
        catch (final PackageManager.NameNotFoundException e) {
        }
		return found;
	}
	
	public static boolean isMarketAvailable(Context context) {
		// The second name is tried only when the first is absent.
		return isPackageInstalled(context, "com.android.vending") || isPackageInstalled(context, "com.google.market");
	}
}
