/*
 * Checks the station list screen reached from the home button: grouped rows with section labels,
 * filtering by letters or by characters, opening a tapped station, duplicate names, name
 * completion in the ticket form, and the list when no stations are stored and the server is down.
 * Rows are read as plain strings from the adapter, and sectionLabels is read alongside them to
 * check the grouping.
 */
package com.calvinor.android.atrain;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calvinor.android.atrain.activity.StationActivity;
import com.calvinor.android.atrain.activity.StationsActivity;
import com.calvinor.android.atrain.activity.TicketsPrepareActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StationsTest extends AppTestCase {

    /**
     * Copies the adapter's items in order; each item must be a String, or the cast fails.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    /**
     * Clicks the sixth nav button and builds the started Intent into StationsActivity.
     */
    private static StationsActivity openStations(Activity home) {
        home.findViewById(R.id.navButton6).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(StationsActivity.class, intent).setup().get();
    }

    @Test
    public void stationListGroupsFiltersAndOpensAStation() throws Exception {
        StationsActivity stations = openStations(startedHome());
        ListView list = (ListView) stations.findViewById(R.id.list);

        List<String> rows = rows(list);
        // The hot cities come first, then every station of the stand-in by its short pinyin.
        assertEquals(33 + 20, rows.size());
        assertEquals("北京", rows.get(0));
        // Index 33 is the first row after the 33 hot-city rows, and its label is B.
        assertEquals("B", stations.sectionLabels.get(33));
        assertEquals("郑州东", rows.get(rows.size() - 1));

        ((EditText) stations.findViewById(R.id.search_box)).setText("NJ");
        // Each search change is followed by polling for the expected row count, since the list
        // updates after the text; "NJ" matches both 南京 rows and 南京南.
        waitUntil(() -> rows(list).size() == 3);
        assertEquals(java.util.Arrays.asList("南京", "南京", "南京南"), rows(list));
        ((EditText) stations.findViewById(R.id.search_box)).setText("SHANGHAIH");
        waitUntil(() -> rows(list).size() == 1);
        ((EditText) stations.findViewById(R.id.search_box)).setText("武");
        waitUntil(() -> rows(list).size() == 2);
        // For 武 the two rows are labelled 主要 then W, so position 1, clicked next, is the station
        // row 武汉.
        assertEquals(java.util.Arrays.asList("主要", "W"), stations.sectionLabels);

        list.performItemClick(null, 1, 1);
        Intent opened = shadowOf(stations).getNextStartedActivity();
        assertEquals(StationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("武汉", opened.getStringExtra("station"));
    }

    @Test
    public void twoStationsOfOneNameKeepTheRestOfTheirGroup() throws Exception {
        StationsActivity stations = openStations(startedHome());
        ListView list = (ListView) stations.findViewById(R.id.list);
        // Adds a second 北京 entry with another code to the backing list; after filtering and
        // clearing, four rows must still carry the B label.
        stations.allStations.add(new com.calvinor.android.atrain.model.Station("北京", "BJQ", "BJ", "BEIJING"));
        ((EditText) stations.findViewById(R.id.search_box)).setText("W");
        waitUntil(() -> rows(list).size() == 2);
        ((EditText) stations.findViewById(R.id.search_box)).setText("");
        waitUntil(() -> rows(list).size() > 2);
        assertEquals(4, java.util.Collections.frequency(stations.sectionLabels, "B"));
    }

    @Test
    public void formsCompleteStationNames() throws Exception {
        startedHome();
        TicketsPrepareActivity form = Robolectric.buildActivity(TicketsPrepareActivity.class).setup().get();
        AutoCompleteTextView from = (AutoCompleteTextView) form.findViewById(R.id.from);
        ListAdapter adapter = from.getAdapter();
        ((android.widget.Filterable) adapter).getFilter().filter("BEIJINGX");
        waitUntil(() -> adapter.getCount() == 1);
        ((android.widget.Filterable) adapter).getFilter().filter("北京");
        waitUntil(() -> adapter.getCount() == 4);
    }

    @Test
    public void withoutStoredStationsAndServerTheListHasNoStations() throws Exception {
        // Points the host at a server that does not answer; with nothing stored, stations is empty
        // and every row is a 主要 row, with one label per row.
        app().serverConfig.host = "http://down.server.example";
        StationsActivity stations = openStations(startedHome());
        List<String> rows = rows((ListView) stations.findViewById(R.id.list));
        assertTrue(stations.stations.isEmpty());
        for (String label : stations.sectionLabels) {
            assertEquals("主要", label);
        }
        assertEquals(stations.sectionLabels.size(), rows.size());
    }
}
