/*
 * Dispatches calls received through the common IntentCallActivity base by action code. "0" opens
 * home or an activity named in data, "1" opens data as a URL in WebViewActivity, and any other
 * action does nothing.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvinor.android.common.WebViewActivity;

public class IntentCallActivity extends com.calvinor.android.common.IntentCallActivity {

	@Override
	public final void onIntentCall(String action, String data, Bundle extras) {
		final Bundle bundle;
		// action must be non-null, because equals is called on it.
		if(action.equals("0")) {
			if(TextUtils.isEmpty(data)) {
				Intent intent = new Intent(this, HomeActivity.class);
				startActivity(intent);
			} else {
				// data has the form class-name/value. The first part is loaded with Class.forName
				// and the optional second part becomes the "__data" extra. A class that fails to
				// load is silently skipped.
				final String[] pairs = data.split("/");
				Class<?> classObj = null;
				try {
					classObj = Class.forName(pairs[0]);
				} catch (Exception ignored) {}
				if(classObj != null){
					final Intent intent = new Intent(this, classObj);
					if(extras == null){
						extras = new Bundle();
					}
					bundle = extras;
					if(pairs.length > 1){
						bundle.putString("__data", pairs[1]);
					}
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
			
		} else if(action.equals("1")) {
			Intent intent = new Intent(this, WebViewActivity.class);
			Bundle bundleData = new Bundle();
			bundleData.putString("url", data);
			intent.putExtras(bundleData);
			startActivity(intent);
		}
	}
}
