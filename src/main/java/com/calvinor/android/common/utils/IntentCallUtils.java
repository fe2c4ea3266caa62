/*
 * Hands actions to other apps through intents: viewing a URL, picking an email app and showing a
 * map. Each method returns true once startActivity accepts the intent and false when it throws,
 * with the exception swallowed.
 */
package com.calvinor.android.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentCallUtils {
	public static boolean openUrl(Context context, String url) {
		boolean ret = false;
		
		if (url != null) {
			url = url.trim();
			
			String lowerUrl = url.toLowerCase();
			boolean ignoreGooglePlay = GooglePlayUtils.isGooglePlayInstalled(context);			
			// Opens only URLs that are neither ftp nor file, and of http or https URLs only those
			// containing play.google.com while a store app is installed; other schemes go straight
			// to ACTION_VIEW. A null url returns false.
			if (!lowerUrl.startsWith("ftp:") && !lowerUrl.startsWith("file:")
					&& !((lowerUrl.startsWith("http:") || lowerUrl
							.startsWith("https:")) && !(url
							.contains("play.google.com") && ignoreGooglePlay))) {
				try {
					Uri uri = Uri.parse(url);
					context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					
					ret = true;
				} catch (Exception err) {
				}
			}             
		}
		
		return ret;
	}
	
	public static boolean sendEmail(Context context, final String title,
			final String subject, final String email, final String content) {
		boolean ret = false;
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		emailIntent.setType("plain/text");

		// Each null argument is simply left out of the intent.
		if (email != null) {
			String[] emailAddresses = new String[1];
			emailAddresses[0] = email;

			emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
		}

		if (subject != null) {
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}

		if (content != null) {
			emailIntent.putExtra(Intent.EXTRA_TEXT, content);
		}

		try {
			context.startActivity(Intent.createChooser(emailIntent, title));
			ret = true;
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	public static boolean openMap(Context context, String lat, String long_, String name) {
		boolean ret = false;
		try {
			// Tries a geo: URI first, e.g. lat 10 and long_ 20 give geo:10,20; if no activity
			// takes it, a web maps URL with the name in parentheses and zoom 18 is tried instead.
			String geoStr = "geo:"+lat+","+long_;
			Uri geoUrl = Uri.parse(geoStr);
			Intent intent = new Intent();
			intent.setData(geoUrl);
			intent.setAction(Intent.ACTION_VIEW);
			context.startActivity(intent);
		} catch (Exception e1) {
			try {
				String url = "http://maps.google.com/maps?q="+lat+","+long_+"("+name+")&z="+18+"&cbp=1";
				Uri geoUrl = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, geoUrl);
				context.startActivity(intent);
			} catch (Exception e2) {
				return ret;
			}
		}
		
		ret = true;
		return ret;
	}
}
