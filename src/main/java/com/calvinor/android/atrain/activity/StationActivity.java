/*
 * Shows a station's details in tabs and, when the station resolves to a city, offers a map menu
 * item. onCreate reads the station name and date from the extras, builds the pager and tabs, and
 * resolves stationCode through WeatherHelper. It then logs a query_station event with the station
 * and date.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.adapter.pager.StationPagerAdapter;
import com.calvinor.android.atrain.utils.WeatherHelper;
import com.calvinor.android.common.WebViewActivity;

import java.util.HashMap;
import java.util.Map;

public class StationActivity extends BaseActivity {

	ViewPager pager;
	
	/**
	 * Falls back to the application's query date when the extra is missing or empty.
	 */
	public String queryDate;
	String stationName;
	String stationCode;
	
	public StationPagerAdapter pagerAdapter;
	public TabLayout tabs;
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
		// The map menu appears only when onCreate found a code for the station, so it depends on
		// onCreate having run first.
		if(!TextUtils.isEmpty(stationCode)) {
			getMenuInflater().inflate(R.menu.station, menu);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean executed = true;

		switch (item.getItemId()) {
		case R.id.menu_map: {
				Intent i = new Intent(this, WebViewActivity.class);
		        // Opens a bundled asset page in the shared web view screen, passing the station
		        // name plus the station suffix as the query parameter.
		        i.putExtra("url", "file:///android_asset/map_baidu_station.html?station=" + stationName + "站");
		        i.putExtra("title", stationName + "站地图");
		        startActivity(i);
			}
			break;
		default:
			executed = super.onOptionsItemSelected(item);
		}

		return executed;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		stationName = extras.getString("station");
		queryDate = extras.getString("date");
		if(TextUtils.isEmpty(queryDate)) queryDate = app.getQueryDate();
		setTitle(stationName + "站");
		setContentView(R.layout.station);
		pager = (ViewPager) findViewById(R.id.pager);
		
		pagerAdapter = new StationPagerAdapter(getSupportFragmentManager(), this, stationName);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		
		tabs = (TabLayout)findViewById(R.id.tabs);
		tabs.setTabsFromPagerAdapter(pagerAdapter);
		tabs.setupWithViewPager(pager);
		
		// A null result leaves stationCode null, which hides the map menu; otherwise the second
		// element is used.
		String[] cityStation = WeatherHelper.resolveCity(stationName);
		if(cityStation != null) stationCode = cityStation[1];
		
		// stats
		Map<String, String> p = new HashMap<>();
		p.put("station", stationName);
		p.put("date", queryDate);
		// Logged after setup, so the date sent is the fallback date when none was passed in.
		app.getTracker().trackEventWithParams(this, "query_station", p);
	}
}
