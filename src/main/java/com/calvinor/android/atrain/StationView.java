/*
 * Shows a station in tabbed pages from StationPagerAdapter, titled with the station name plus a
 * suffix. The station and date come from intent extras, and the app's default date is used when
 * none is given. A station-info lookup in onCreate sets stationId. Only when stationId is
 * non-empty does the options menu offer a map, which opens a bundled HTML page in WebViewActivity
 * with the station in its query.
 */
package com.calvinor.android.atrain;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.calvinor.android.atrain.adapters.pager.StationPagerAdapter;
import com.calvinor.android.atrain.utils.WeatherUtils;
import com.calvinor.android.common.WebViewActivity;

public class StationView extends BaseView
{

    public TabLayout tabLayout;
    public StationPagerAdapter pagerAdapter;
    ViewPager pager;

    String station;
    String date;
    String stationId;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // stationId is set only by the lookup in onCreate, so a station without info gets no map
        // item.
        if (!TextUtils.isEmpty(stationId))
        {
            getMenuInflater().inflate(R.menu.station, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_map:
                Intent intent = new Intent(this, WebViewActivity.class);
                // The station name is appended to the query unencoded, followed by a fixed suffix.
                intent.putExtra("url", "file:///android_asset/map_baidu_station.html?station=" + this.station + "\u7ad9");
                intent.putExtra("title", this.station + "\u7ad9\u5730\u56fe");
                startActivity(intent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        station = extras.getString("station");
        date = extras.getString("date");
        if (TextUtils.isEmpty(date))
        {
            // An empty or missing date falls back to the app's default date.
            date = this.app.getDefaultDate();
        }

        setTitle(station + "\u7ad9");

        setContentView(R.layout.station);

        pager = (ViewPager)findViewById(R.id.pager);
        
        pagerAdapter = new StationPagerAdapter(getSupportFragmentManager(), this, station);

        pager = ((ViewPager)findViewById(R.id.pager));
        pager.setAdapter(pagerAdapter);

        tabLayout = ((TabLayout)findViewById(R.id.tabs));
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager);

        // Element 1 of the returned array is used as the id; a null result leaves stationId null.
        String[] stationInfo = WeatherUtils.getStationInfo(station);
        if (null != stationInfo)
        {
            stationId = stationInfo[1];
        }
    }
}
