package com.calvinor.android.atrain.adapter;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;

import java.util.List;

/**
 * Pages come from the fragments list, while the page count comes from titles, so the two lists
 * must be the same length.
 */
public class StationPagerAdapter extends FragmentPagerAdapter {
	List<Fragment> fragments;
	List<String> titles;
	final Application application;
	final LayoutInflater inflater;
	final Context context;
	@Override
	public CharSequence getPageTitle(int position) {
		int ccount = titles.size();
	    // An out-of-range position returns an empty title instead of throwing.
	    if (position >= 0 && position < ccount) {
	        return (String) titles.get(position);
	    } else {
	    	return "";
	    }
	}

	public StationPagerAdapter(FragmentManager fm, Context context, List<Fragment> fragments, List<String> titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
		this.context = context;
		
		this.application = (Application) context.getApplicationContext();
		
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public Fragment getItem(int pos) {
		return this.fragments.get(pos);
	}

	@Override
	public int getCount() {
		// A null titles list yields no pages.
		return titles == null ? 0 : this.titles.size();
	}
}
