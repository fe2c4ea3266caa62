/*
 * Opens StationActivity for a station and date and inspects its two fragment pages: the weather
 * forecast and the trains passing through. The helpers build the screen, find a page's view by
 * fragment class and move the pager to the trains page. Tapping a train opens its details carrying
 * the station's date, and the map menu opens a local web page for the station. A station without
 * trains and a station with no weather city each show their own title text.
 */
package com.calvinor.android.atrain;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinor.android.atrain.activity.StationActivity;
import com.calvinor.android.atrain.activity.TrainDetailsActivity;
import com.calvinor.android.atrain.fragment.StationTrainsFragment;
import com.calvinor.android.atrain.fragment.WeatherFragment;
import com.calvinor.android.atrain.model.StationTrainsInfoItem;
import com.calvinor.android.atrain.model.WeatherItem;
import com.calvinor.android.common.WebViewActivity;
import com.calvinor.android.host.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StationTest extends AppTestCase {

    /**
     * Puts station and date into the extras; date may be null, as the no-city case passes. Idles
     * once after setup before returning the screen.
     */
    private static StationActivity open(String station, String date) {
        Intent intent = new Intent(app(), StationActivity.class).putExtra("station", station).putExtra("date", date);
        StationActivity activity = Robolectric.buildActivity(StationActivity.class, intent).setup().get();
        AppHost.idle(0);
        return activity;
    }

    /**
     * Returns the view of the first fragment that is an instance of kind, and fails the test with
     * the class name when none matches.
     */
    private static View page(StationActivity activity, Class<? extends Fragment> kind) {
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(page)) {
                return page.getView();
            }
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    /**
     * Moves the pager to index 1, the trains tab; tests call this before looking up the trains
     * page.
     */
    private static void showTrains(StationActivity activity) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        AppHost.idle(0);
    }

    @Test
    public void stationShowsItsWeatherAndItsTrainsInTimeOrder() throws Exception {
        startedHome();
        StationActivity station = open("南京南", "2027-01-05");
        assertEquals("南京南站", station.getTitle().toString());

        ListView weather = (ListView) page(station, WeatherFragment.class).findViewById(R.id.trainDetailsList);
        // The forecast fills in later, so this polls until the adapter is set.
        waitUntil(() -> weather.getAdapter() != null);
        WeatherItem today = (WeatherItem) weather.getAdapter().getItem(0);
        assertEquals("阴", today.getTitle());
        assertEquals("1℃ ~ 8℃", today.getTemp());
        // Four forecast rows, the first of them being today's.
        assertEquals(4, weather.getAdapter().getCount());

        showTrains(station);
        ListView list = (ListView) page(station, StationTrainsFragment.class).findViewById(R.id.trainDetailsList);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        List<String> trains = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // Builds "id time" strings so that both the order and the times are checked in one
        // comparison.
        for (int i = 0; i < adapter.getCount(); i++) {
            StationTrainsInfoItem item = (StationTrainsInfoItem) adapter.getItem(i);
            trains.add(item.getId() + " " + item.getFromTime());
        }
        // Expected rows are in ascending departure time, not in id order.
        assertEquals(Arrays.asList("D301 05:10", "G2 10:02", "G101 11:00", "G1 12:29", "D3015 13:00", "G7 14:04"), trains);
        // The second tab's title carries the number of listed trains.
        assertEquals("通过车次(6)", ((TabLayout) station.findViewById(R.id.tabs)).getTabAt(1).getText().toString());

        // Position 3 in the time-ordered list is G1, so the details Intent carries G1 together
        // with the station's date.
        list.performItemClick(null, 3, 3);
        Intent details = shadowOf(station).getNextStartedActivity();
        assertEquals(TrainDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("G1", details.getStringExtra("id"));
        assertEquals("2027-01-05", details.getStringExtra("date"));

        station.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map));
        Intent map = shadowOf(station).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), map.getComponent().getClassName());
        // The map URL is a local asset with the station name plus the 站 suffix as its query.
        assertEquals("file:///android_asset/map_baidu_station.html?station=南京南站", map.getStringExtra("url"));
    }

    @Test
    public void stationWithoutTrainsOrCityTellsSo() throws Exception {
        startedHome();
        StationActivity station = open("北京东", "2027-01-05");
        showTrains(station);
        TextView text = (TextView) page(station, StationTrainsFragment.class).findViewById(R.id.trainDetailsResultTitleText);
        // Polls until the title has text, then compares it with the date and the no-trains
        // wording.
        waitUntil(() -> text.getText().length() > 0);
        assertEquals("2027-01-05, 北京东没有通过的车次", text.getText().toString());

        // Passes a null date, for a station whose weather page shows the unsupported text instead
        // of a forecast.
        StationActivity noCity = open("徐州东", null);
        assertEquals("抱歉, 该站点暂不支持天气预报功能。", ((TextView) page(noCity, WeatherFragment.class)
                .findViewById(R.id.trainDetailsResultTitleText)).getText().toString());
    }
}
