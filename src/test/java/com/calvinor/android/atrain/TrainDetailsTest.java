/*
 * Tests the single-train screen, reached by train number from the id page of the search form or
 * built straight from an Intent carrying an id and, optionally, a timetable row. details builds
 * the activity and waits for either a loaded title or the reload button, so both success and
 * failure end the wait; stops and title then read the stop list and the title line. The tests
 * cover the full stop list with favourite toggling and opening a stop, an unknown number, and a
 * failed load followed by a successful reload.
 */
package com.calvinor.android.atrain;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinor.android.atrain.activity.StationActivity;
import com.calvinor.android.atrain.activity.TrainDetailsActivity;
import com.calvinor.android.atrain.activity.TrainsPrepareActivity;
import com.calvinor.android.atrain.fragment.FormIdFragment;
import com.calvinor.android.atrain.model.TrainStationDetails;
import com.calvinor.android.atrain.model.TrainsInfoItem;
import com.calvinor.android.host.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrainDetailsTest extends AppTestCase {

    static TrainDetailsActivity details(Intent intent) throws Exception {
        TrainDetailsActivity details = Robolectric.buildActivity(TrainDetailsActivity.class, intent).setup().get();
        // && binds tighter than ||, so the condition is: reload shown, or title both shown and
        // non-empty; a title shown but still empty keeps waiting.
        waitUntil(() -> details.findViewById(R.id.reloadButton).isShown() || details.findViewById(R.id.resultTitleText).isShown()
                && !((TextView) details.findViewById(R.id.resultTitleText)).getText().toString().isEmpty());
        return details;
    }

    private static List<String> stops(Activity details) {
        ListView list = (ListView) details.findViewById(R.id.listView);
        List<String> stops = new ArrayList<String>();
        // Starts past the header views because, with headers added, the list's adapter counts them
        // first, so position 0 is a header and not a stop.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            TrainStationDetails stop = (TrainStationDetails) list.getAdapter().getItem(i);
            // The joining dash merges with the dash placeholder of a missing time, so the origin
            // reads -----10:00 and the terminus 15:18-----.
            stops.add(stop.getName() + " " + stop.getComeTime() + "-" + stop.getLeaveTime());
        }
        return stops;
    }

    private static String title(Activity details) {
        return ((TextView) details.findViewById(R.id.resultTitleText)).getText().toString();
    }

    @Test
    public void trainNumberFormShowsEveryStopAndTheStarKeepsItOnHome() throws Exception {
        Activity home = startedHome();
        home.findViewById(R.id.navButton1).performClick();
        Activity form = Robolectric.buildActivity(TrainsPrepareActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        AppHost.idle(0);
        View idForm = null;
        // Looks for the train-number page among the form's fragments; if none is a FormIdFragment,
        // idForm stays null and setting the text throws.
        for (Fragment page : ((android.support.v4.app.FragmentActivity) form).getSupportFragmentManager().getFragments()) {
            if (page instanceof FormIdFragment) {
                idForm = page.getView();
            }
        }
        ((EditText) idForm.findViewById(R.id.trainIdEdit)).setText(" g 7 ");
        idForm.findViewById(R.id.submit).performClick();
        Intent open = shadowOf(form).getNextStartedActivity();
        // The typed text ' g 7 ' arrives as G7, with its spaces dropped and the letter
        // upper-cased.
        assertEquals("G7", open.getStringExtra("id"));
        TrainDetailsActivity details = details(open);

        // Six stops from origin to terminus; each intermediate stop shows arrival and departure
        // two minutes apart, as 天津南 10:33-10:35.
        assertEquals(Arrays.asList("北京南 -----10:00", "天津南 10:33-10:35", "济南西 11:36-11:38", "徐州东 12:58-13:00",
                "南京南 14:02-14:04", "上海虹桥 15:18-----"), stops(details));
        // The title starts with the date the form put in the Intent, then the number, its end
        // stations and 高速.
        assertEquals(open.getStringExtra("date") + ", G7 (北京南-上海虹桥) 高速", title(details));

        // The star toggles: the first press saves G7, which a newly launched home screen shows in
        // its first favourite slot; the second press removes it, and the favourites card is
        // hidden.
        details.onOptionsItemSelected(new RoboMenuItem(R.id.menu_star));
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        Activity again = AppHost.launch().get();
        assertEquals("G7", ((TextView) again.findViewById(R.id.favId1Text)).getText().toString());
        details.onOptionsItemSelected(new RoboMenuItem(R.id.menu_star));
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, AppHost.launch().get().findViewById(R.id.card_fav).getVisibility());

        // A stop opens its station for the train's date.
        ListView list = (ListView) details.findViewById(R.id.listView);
        // Headers plus 4 is the fifth stop, 南京南, counting 北京南, 天津南, 济南西, 徐州东, 南京南; the row is
        // picked by position, not by the id argument 0.
        list.performItemClick(null, list.getHeaderViewsCount() + 4, 0);
        Intent station = shadowOf(details).getNextStartedActivity();
        assertEquals(StationActivity.class.getName(), station.getComponent().getClassName());
        assertEquals("南京南", station.getStringExtra("station"));
        // The station screen gets the same date the details screen was opened with.
        assertEquals(open.getStringExtra("date"), station.getStringExtra("date"));
    }

    @Test
    public void unknownNumberShowsTheNotFoundText() throws Exception {
        startedHome();
        // Built directly from an Intent holding only an id, with no date and no timetable row.
        TrainDetailsActivity details = details(new Intent(app(), TrainDetailsActivity.class).putExtra("id", "X999"));
        assertEquals("没有查到这趟车次", title(details));
        // No stop rows follow the headers when the number is unknown.
        assertTrue(stops(details).isEmpty());
    }

    @Test
    public void fromATimetableRowAFailureShowsItsMessageAndReloadButton() throws Exception {
        startedHome();
        // The row describes G1's 济南西 to 南京南 segment, 10:24 to 12:27, so its duration is 12:27 -
        // 10:24 = 2:03.
        TrainsInfoItem row = new TrainsInfoItem();
        row.setId("G1");
        row.setStart("北京南");
        row.setEnd("上海虹桥");
        row.setFrom("济南西");
        row.setTo("南京南");
        row.setFromTime("10:24");
        row.setToTime("12:27");
        row.setDuration("2:03");
        // Switches the app's server host so the details request fails, as the assertions below
        // expect.
        app().serverConfig.host = "http://down.server.example";
        Intent open = new Intent(app(), TrainDetailsActivity.class).putExtra("id", "G1").putExtra("trainsItem", row);
        TrainDetailsActivity details = details(open);

        assertTrue(details.findViewById(R.id.reloadButton).isShown());
        assertTrue(AppHost.visibleTexts(details).contains("服务器暂时无法访问, 请稍后重试"));
        // Even with the failure shown, the row passed as trainsItem still supplies the segment's
        // departure line 济南西 10:24.
        assertTrue(AppHost.visibleTexts(details).contains("济南西 10:24"));

        // The host is switched back before the reload so the same activity can load the stops; the
        // wait ends once four stop rows are listed.
        app().serverConfig.host = "http://apps.server.example";
        details.findViewById(R.id.reloadButton).performClick();
        waitUntil(() -> stops(details).size() == 4);
        assertTrue(!AppHost.visibleTexts(details).contains("服务器暂时无法访问, 请稍后重试"));
    }
}
