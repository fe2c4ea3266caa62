/*
 * Settings screen built from R.xml.preferences and titled with the app name and version. It keeps
 * the summary of the default-day list in step with its value, wipes cached trains when the
 * clear-cache item is tapped, and hides the lock-screen option on devices that lack support. The
 * change listener is registered only between onResume and onPause. For that reason onResume
 * refreshes the summary itself, to catch edits made while the screen was paused.
 */
package com.calvinor.android.atrain;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.widget.Toast;

import com.calvinor.android.atrain.db.TrainDatabaseHelper;
import com.calvinor.android.common.PreferenceActivity;
import com.calvinor.android.common.utils.AppUtils;
import com.calvinor.android.common.utils.DeviceUtils;

public class PreferenceView extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	ListPreference datePickerPreference;

	Preference clearCachePreference;

	String[] dayNames;

	SharedPreferences preferences;

    Preference lockScreenPreference;

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getCompatDelegate().getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setElevation(0.0F);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Application application = (Application) getApplication();
        setTitle(application.getString(R.string.app_name) + " " + AppUtils.getVersionName(application));

		dayNames = getResources().getStringArray(R.array.date_picker_default_day);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		addPreferencesFromResource(R.xml.preferences);

        lockScreenPreference = findPreference("__LOCK_SCREEN");
		clearCachePreference = findPreference("__CLEAR_CACHE");
		datePickerPreference = (ListPreference) getPreferenceScreen().findPreference("datePickerDefaultDay");

        // The lock preference is removed from its category, but lockScreenPreference still holds a
        // reference to it.
        if (DeviceUtils.isLockScreenUnsupported(this))
        {
            ((PreferenceGroup)findPreference("__CATEGORY_OTHER")).removePreference(lockScreenPreference);
        }
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Clearing deletes every row of the train table. Any error is swallowed, the helper is
		// always closed, and the success toast appears either way.
		if (preference == clearCachePreference) {

			TrainDatabaseHelper helper = new TrainDatabaseHelper(this);
			try {
                helper.database = helper.openHelper.getWritableDatabase();
				helper.database.delete("train", null, null);
			} catch (Exception e) {
				// nothing
			} finally {
                helper.openHelper.close();
			}
			Toast.makeText(this, R.string.clear_cache_ok, Toast.LENGTH_SHORT).show();
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		// The stored value is an index into dayNames, so "1" shows dayNames[1]. It must be a
		// number within the bounds of the array.
		int i = Integer.parseInt(preferences.getString("datePickerDefaultDay", "0"));
		datePickerPreference.setSummary(dayNames[i]);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the default-day key updates a summary; changes to any other key are ignored.
		if (key.equals("datePickerDefaultDay")) {
			int i = Integer.parseInt(preferences.getString("datePickerDefaultDay", "0"));
			datePickerPreference.setSummary(dayNames[i]);
		}
	}
}
