/*
 * Builds one RecentListFragment per tab. It passes the tab's position as the "type" argument, so
 * tab order decides which kind of search each page shows.
 */
package com.calvinor.android.atrain.adapter.pager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.fragment.RecentListFragment;

/**
 * The recent searches by kind: routes, train numbers and running-time queries.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

	private final String[] titles;

	public MainPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		// The tab count and order come from the recent_tabs array alone, so adding a title adds a
		// page.
		titles = context.getResources().getStringArray(R.array.recent_tabs);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = new RecentListFragment();
		Bundle args = new Bundle();
		// The position itself is the type, so the fragment must map 0, 1, 2… to its search kinds
		// in the same order as the titles.
		args.putInt("type", position);
		fragment.setArguments(args);
		return fragment;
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
