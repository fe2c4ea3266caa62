/*
 * Drives the transfer-station search through the screens under Robolectric. The first path goes
 * from the home button to the trains form, then with the middle option on to
 * MiddleStationsActivity, and the single listed station opens a two-tab solution screen whose sort
 * and share menus are then used. The second test reaches the same list from TrainsActivity's
 * checkMiddle button, for a route with no transfer, and checks the empty summary. Each screen is
 * built from the Intent the previous one started, so the clicks and builds must happen in this
 * order.
 */
package com.calvinor.android.atrain;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinor.android.atrain.activity.MiddleStationSolutionActivity;
import com.calvinor.android.atrain.activity.MiddleStationsActivity;
import com.calvinor.android.atrain.activity.TrainsActivity;
import com.calvinor.android.atrain.activity.TrainsPrepareActivity;
import com.calvinor.android.atrain.model.MiddleStation;
import com.calvinor.android.host.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MiddleStationsTest extends AppTestCase {

    /**
     * Builds the list screen from the given Intent and returns only once its content pane is
     * shown, so callers can read the list and summary right away.
     */
    private static MiddleStationsActivity middleStations(Intent intent) throws Exception {
        MiddleStationsActivity middle = Robolectric.buildActivity(MiddleStationsActivity.class, intent).setup().get();
        waitUntil(() -> middle.findViewById(R.id.contentPane).isShown());
        return middle;
    }

    /**
     * Reads the summary line, which both tests use to check the count and route text.
     */
    private static String summary(Activity activity) {
        return ((TextView) activity.findViewById(R.id.resultTitleText)).getText().toString();
    }

    @Test
    public void transferStationAndItsTwoLegs() throws Exception {
        Activity home = startedHome();
        home.findViewById(R.id.navButton1).performClick();
        Activity form = Robolectric.buildActivity(TrainsPrepareActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.from)).setText("北京南");
        ((EditText) form.findViewById(R.id.to)).setText("长沙南");
        // The middle label is clicked before submit, and the Intent the form then starts is the
        // one built into MiddleStationsActivity.
        form.findViewById(R.id.middleLabel).performClick();
        form.findViewById(R.id.submit).performClick();
        MiddleStationsActivity middle = middleStations(shadowOf(form).getNextStartedActivity());

        ListView list = (ListView) middle.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        MiddleStation station = (MiddleStation) list.getAdapter().getItem(0);
        assertEquals("南京南", station.getName());
        assertEquals("到达 G1, G101, D301, 换乘 D3015", station.getDesc());
        // The summary starts with the screen's own date, so the expected text is built from
        // getDate() instead of a fixed day.
        assertEquals(middle.getDate() + ", 北京南到长沙南有1个中转车站", summary(middle));

        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(middle).getNextStartedActivity();
        MiddleStationSolutionActivity solution = Robolectric.buildActivity(MiddleStationSolutionActivity.class, open).setup().get();
        // Polls until the first leg has items; the idle call after it gives other queued work a
        // turn before tabs and pages are read.
        waitUntil(() -> solution.firstLeg.getItems().size() > 0);
        AppHost.idle(0);

        TabLayout tabs = (TabLayout) solution.findViewById(R.id.tabs);
        assertEquals("北京南-南京南", tabs.getTabAt(0).getText().toString());
        assertEquals("南京南-长沙南", tabs.getTabAt(1).getText().toString());
        List<List<String>> legs = new ArrayList<List<String>>();
        // Collects the train ids of each fragment page in manager order, one list per leg: four
        // trains on the first leg and one on the second.
        for (Fragment page : solution.getSupportFragmentManager().getFragments()) {
            legs.add(TimetableTest.ids((ListView) page.getView().findViewById(R.id.listView)));
        }
        assertEquals(Arrays.asList(Arrays.asList("G101", "G1", "G7", "D301"), Arrays.asList("D3015")), legs);

        solution.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        AppHost.idle(0);
        assertEquals(Arrays.asList("G1", "G7", "G101", "D301"), TimetableTest.ids((ListView)
                solution.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.listView)));
        solution.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        // The share menu starts a chooser, so the send Intent is taken out of its EXTRA_INTENT
        // before subject and text are checked.
        Intent sent = shadowOf(solution).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("北京南-南京南-长沙南的列车信息", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("D3015 南京南(13:00)-长沙南(18:05)"));
    }

    @Test
    public void noPossibleTransferShowsTheEmptyText() throws Exception {
        startedHome();
        // Starts TrainsActivity directly with from and to extras, skipping the form.
        Intent search = new Intent(app(), TrainsActivity.class).putExtra("from", "天津南").putExtra("to", "广州南");
        TrainsActivity trains = Robolectric.buildActivity(TrainsActivity.class, search).setup().get();
        waitUntil(() -> trains.findViewById(R.id.checkMiddle).isShown());
        trains.findViewById(R.id.checkMiddle).performClick();
        MiddleStationsActivity middle = middleStations(shadowOf(trains).getNextStartedActivity());

        android.widget.ListAdapter stations = ((ListView) middle.findViewById(R.id.listView)).getAdapter();
        // Both a null adapter and one with zero rows count as an empty result.
        assertTrue(stations == null || stations.getCount() == 0);
        assertTrue(summary(middle).endsWith("天津南到广州南没有找到中转车站"));
    }
}
