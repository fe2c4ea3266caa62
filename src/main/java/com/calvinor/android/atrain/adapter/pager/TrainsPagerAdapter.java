/*
 * Supplies the two search-form pages, from/to and train id, with titles read from string resources
 * at construction.
 */
package com.calvinor.android.atrain.adapter.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.fragment.FormFromToFragment;
import com.calvinor.android.atrain.fragment.FormIdFragment;

/**
 * The two timetable search forms: from one station to another, and by train number.
 */
public class TrainsPagerAdapter extends FragmentPagerAdapter {

	private final String[] titles;

	public TrainsPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		titles = new String[] { context.getString(R.string.form_tab_from_to), context.getString(R.string.form_tab_id) };
	}

	@Override
	public Fragment getItem(int position) {
		// Any position other than 0 gives the train-id form. Callers stay within getCount, which
		// is 2.
		return position == 0 ? new FormFromToFragment() : new FormIdFragment();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	@Override
	public int getCount() {
		return titles.length;
	}
}
