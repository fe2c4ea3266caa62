/*
 * Abstract activity that splits its launch URI after :// into a host and a path, passes them with
 * the extras to onIntentCall, and always finishes.
 */
package com.calvinor.android.common;

import android.os.Bundle;
import android.text.TextUtils;

public abstract class IntentCallActivity extends Activity { 

	@Override
	public final boolean showActionBar() {
		return false;
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			String uriStr = getIntent().getData().toString();
			int pathIndex = uriStr.indexOf("://");
			uriStr = uriStr.substring(pathIndex + 3);
			
			// path
			int index = uriStr.indexOf("/");
			String subHost = null;
			String subPath = null;
			if (index > 0) {
				subHost = uriStr.substring(0, index);
				subPath = uriStr.substring(index + 1, uriStr.length());
			} else {
				subHost = uriStr;
			}
			
			if (TextUtils.isEmpty(subHost)) {
				throw new Exception("");
			}
			
			onIntentCall(subHost, subPath, getIntent().getExtras());
		} catch (Exception e) {}
		finish();
	}
	
	public abstract void onIntentCall(String subHost, String subPath, Bundle bundle);

}
