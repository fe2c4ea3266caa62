package com.calvinor.android.atrain.adapter.pager;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.fragment.StationTrainsFragment;
import com.calvinor.android.atrain.fragment.WeatherFragment;
import com.calvinor.android.atrain.utils.WeatherHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pages come from the fragments list, while the page count comes from titles, so the two lists
 * must be the same length. A station's pages are its city's weather and the trains passing it.
 */
public class StationPagerAdapter extends FragmentPagerAdapter {
	List<Fragment> fragments;
	public List<String> titles;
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

	public StationPagerAdapter(FragmentManager fm, Context context, String station) {
		this(fm, context, stationPages(station), new ArrayList<String>(Arrays.asList(
				context.getString(R.string.station_tab_weather), context.getString(R.string.station_tab_trains))));
	}

	/**
	 * The weather page gets the city the station belongs to, or no arguments when it has none.
	 */
	private static List<Fragment> stationPages(String station) {
		Fragment weather = new WeatherFragment();
		String[] city = WeatherHelper.resolveCity(station);
		if (city != null) {
			Bundle args = new Bundle();
			args.putString("cityName", city[0]);
			args.putString("cityId", city[1]);
			weather.setArguments(args);
		}
		Fragment trains = new StationTrainsFragment();
		Bundle args = new Bundle();
		args.putString("station", station);
		trains.setArguments(args);
		return Arrays.asList(weather, trains);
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
