/*
 * Builds one MiddleTrainListFragment per title and passes it the adapter's date and its page
 * position. refreshPages redraws the pages by sending a local broadcast, not by rebuilding
 * fragments.
 */
package com.calvinor.android.atrain.adapter.pager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;

import com.calvinor.android.atrain.fragment.MiddleTrainListFragment;
import com.calvinor.android.atrain.model.TrainsInfo;

import java.util.List;

/**
 * The two legs of a transfer, each a list of trains. The pages show the legs their activity
 * holds and redraw when refreshPages is called.
 */
public class MiddleTrainsPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Public and read only when a fragment is created, so it must be set before the pages are
	 * built.
	 */
	public String date;
	private final Context context;
	private final List<String> titles;

	/**
	 * firstLeg and secondLeg are not stored. The page count follows titles only.
	 */
	public MiddleTrainsPagerAdapter(FragmentManager fm, Context context, List<String> titles, TrainsInfo firstLeg, TrainsInfo secondLeg) {
		super(fm);
		this.context = context;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = new MiddleTrainListFragment();
		Bundle args = new Bundle();
		args.putString("date", date);
		args.putInt("position", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	public void refreshPages() {
		// Every receiver registered for "middle_fragmentupdater" in this process receives it.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("middle_fragmentupdater"));
	}
}
