/*
 * Shows a web page screen that locks to portrait according to the "__LOCK_SCREEN" preference and
 * turns the action bar home icon into an up button.
 */
package com.calvinor.android.atrain.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;

import com.calvinor.android.common.WebViewActivity;

public class NewsActivity extends WebViewActivity {

	@Override
	public final boolean isPortraitLocked() {
		// Reads the same "__LOCK_SCREEN" key that the settings screen offers; the lock is off when
		// the key was never set.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        return preferences.getBoolean("__LOCK_SCREEN", false);
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Skipped for any class whose name contains "HomeActivity", and also when the action bar
        // is hidden or missing.
        if(showActionBar() && !getClass().getName().contains("HomeActivity")) {
        	ActionBar actionBar = getSupportActionBar();
        	if(actionBar != null) {
        		actionBar.setHomeButtonEnabled(true);
        		actionBar.setDisplayHomeAsUpEnabled(true);
        		actionBar.setDisplayShowHomeEnabled(false);
        	}
        }
	}
}
