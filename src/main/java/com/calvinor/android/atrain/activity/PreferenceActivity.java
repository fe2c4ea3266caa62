/*
 * Settings screen built from the preferences XML and titled with the app name and version. The
 * lock-screen option is hidden on tablets, and the action bar uses up-navigation with no shadow.
 */
package com.calvinor.android.atrain.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.R;
import com.calvinor.android.common.util.DeviceInfo;
import com.calvinor.android.common.util.DisplayUtils;

public class PreferenceActivity extends com.calvinor.android.common.PreferenceActivity {

	@SuppressWarnings("deprecation")
	Preference lockScreenPref;
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        AppCompatDelegate delegate = getAppCompatDelegate();
		ActionBar actionBar = delegate.getSupportActionBar();
		if(actionBar != null) {
			// Elevation 0 removes the action bar shadow, and home is shown as an up arrow instead
			// of the app icon.
			actionBar.setElevation(0);
			actionBar.setHomeButtonEnabled(true);
    		actionBar.setDisplayHomeAsUpEnabled(true);
    		actionBar.setDisplayShowHomeEnabled(false);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Application application = (Application)getApplication();
		setTitle(application.getString(R.string.app_name) + ' ' + DeviceInfo.getVersionName(application));
		
		addPreferencesFromResource(R.xml.preferences);
		
		// Looked up only after addPreferencesFromResource, because the key does not exist in the
		// screen before that.
		lockScreenPref = findPreference("__LOCK_SCREEN");
		
		final boolean isTablet = DisplayUtils.isTablet(this);
		
		// On tablets the "__LOCK_SCREEN" option is removed from the "__CATEGORY_OTHER" group, so
		// the user cannot set it there and the stored value stays whatever it was.
		if(isTablet) {
			PreferenceGroup g = (PreferenceGroup)findPreference("__CATEGORY_OTHER");
			g.removePreference(lockScreenPref);
		}
	}
}
