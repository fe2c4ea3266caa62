/*
 * Drives the tickets search from the home form to TicketsActivity and checks sorting, seat
 * filtering, the day buttons and opening a tapped train, then the details screen with its stops
 * and prices, a failed stop list, a route with no trains, and the web variant chosen by
 * configuration. submit fills and submits the form and returns the started Intent; tickets builds
 * that Intent and returns the screen once the list and summary show. rows flattens each item into
 * id and three seat fields so that order and filtering are checked with one list comparison.
 */
package com.calvinor.android.atrain;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinor.android.atrain.activity.TicketsActivity;
import com.calvinor.android.atrain.activity.TicketsPrepareActivity;
import com.calvinor.android.atrain.activity.TicketsWebViewActivity;
import com.calvinor.android.atrain.activity.TrainDetailsForTicketsActivity;
import com.calvinor.android.atrain.activity.TrainsActivity;
import com.calvinor.android.atrain.model.TicketsInfoItem;
import com.calvinor.android.atrain.model.TrainStationDetails;
import com.calvinor.android.host.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TicketsTest extends AppTestCase {

    /**
     * Clicks the second nav button, fills from and to, and presses submit2; the returned Intent
     * targets TicketsActivity, or TicketsWebViewActivity when the web option is set.
     */
    private static Intent submit(Activity home, String from, String to) {
        home.findViewById(R.id.navButton2).performClick();
        Activity form = Robolectric.buildActivity(TicketsPrepareActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.from)).setText(from);
        ((EditText) form.findViewById(R.id.to)).setText(to);
        form.findViewById(R.id.submit2).performClick();
        return shadowOf(form).getNextStartedActivity();
    }

    private static TicketsActivity tickets(Intent intent) throws Exception {
        TicketsActivity tickets = Robolectric.buildActivity(TicketsActivity.class, intent).setup().get();
        // Waits for both the shown content pane and a non-empty summary before tests read them.
        waitUntil(() -> tickets.findViewById(R.id.contentPane).isShown() && !summary(tickets).isEmpty());
        return tickets;
    }

    private static String summary(Activity tickets) {
        return ((TextView) tickets.findViewById(R.id.resultTitleText)).getText().toString();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TicketsInfoItem item = (TicketsInfoItem) list.getAdapter().getItem(i);
            // Row text is "id commercial/first/second"; an empty seat field leaves nothing after
            // its slash, as in "G7 2/有/".
            rows.add(item.getId() + " " + item.getCommercialSit() + "/" + item.getFirstClassSit() + "/" + item.getSecondClassSit());
        }
        return rows;
    }

    @Test
    public void ticketsListSortsFiltersMovesByDayAndOpensTheTappedTrain() throws Exception {
        TicketsActivity tickets = tickets(submit(startedHome(), "北京南", "上海虹桥"));
        ListView list = (ListView) tickets.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        // The summary is also passed as the assertion message, so a mismatch shows the actual
        // text.
        assertTrue(summary(tickets), summary(tickets).startsWith("共3趟列车, 都有票, 查看上海天气, 地图"));

        tickets.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppHost.idle(0);
        assertEquals(Arrays.asList("G101 4/有/有", "G1 3/12/有", "G7 2/有/"), rows(list));

        tickets.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter));
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) filter.findViewById(R.id.filter_second)).setChecked(true);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        assertEquals(Arrays.asList("G101 4/有/有", "G1 3/12/有"), rows(list));

        // The tapped row opens that train, whatever the order of the loaded list.
        list.performItemClick(null, 1, 1);
        Intent details = shadowOf(tickets).getNextStartedActivity();
        assertEquals(TrainDetailsForTicketsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("G1", details.getStringExtra("id"));

        String date = tickets.getIntent().getStringExtra("date");
        // Next must show the Intent's date plus one day, computed with Calendar so month and year
        // ends roll over; the filter stays on, so the new date also lists two trains, and Prev
        // restores the original date.
        tickets.findViewById(R.id.btnNext).performClick();
        Calendar next = Calendar.getInstance();
        next.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
        next.add(Calendar.DATE, 1);
        String nextDay = new SimpleDateFormat("yyyy-MM-dd").format(next.getTime());
        assertEquals(nextDay, ((TextView) tickets.findViewById(R.id.bottomText)).getText().toString());
        // The new date's answer, through the same filter.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        tickets.findViewById(R.id.btnPrev).performClick();
        assertEquals(date, ((TextView) tickets.findViewById(R.id.bottomText)).getText().toString());
    }

    @Test
    public void segmentDetailsShowTheStopsAndThePrices() throws Exception {
        TicketsActivity tickets = tickets(submit(startedHome(), "济南西", "南京南"));
        ListView list = (ListView) tickets.findViewById(R.id.listView);
        int g1 = 0;
        // Scans for G1 because its position depends on the loaded order.
        while (!((TicketsInfoItem) list.getAdapter().getItem(g1)).getId().equals("G1")) {
            g1++;
        }
        list.performItemClick(null, g1, g1);
        TrainDetailsForTicketsActivity details = Robolectric.buildActivity(TrainDetailsForTicketsActivity.class,
                shadowOf(tickets).getNextStartedActivity()).setup().get();
        ListView stops = (ListView) details.findViewById(R.id.listView);
        // Header views are subtracted so that only stop rows are counted.
        waitUntil(() -> stops.getAdapter().getCount() - stops.getHeaderViewsCount() == 4);
        waitUntil(() -> AppHost.visibleTexts(details).contains("济南西-南京南区间票价, 仅供参考"));

        List<String> names = new ArrayList<String>();
        for (int i = stops.getHeaderViewsCount(); i < stops.getAdapter().getCount(); i++) {
            names.add(((TrainStationDetails) stops.getAdapter().getItem(i)).getName());
        }
        assertEquals(Arrays.asList("北京南", "济南西", "南京南", "上海虹桥"), names);
        // 617 km: first class 0.74 and second class 0.46 yuan a km.
        assertEquals("456.5", ((TextView) details.findViewById(R.id.trainDetailsFirstClassSitPrice)).getText().toString());
        assertEquals("284.0", ((TextView) details.findViewById(R.id.trainDetailsSecondClassSitPrice)).getText().toString());
    }

    @Test
    public void failedStopListEndsTheLoading() throws Exception {
        startedHome();
        // Builds a ticket item whose train_no has no stop list, so the screen must end loading
        // with the reload button and the server error text.
        TicketsInfoItem item = new TicketsInfoItem();
        item.setId("G1");
        item.setFrom("济南西");
        item.setTo("南京南");
        item.setTrain_no("NO-SUCH-TRAIN");
        Intent open = new Intent(app(), TrainDetailsForTicketsActivity.class).putExtra("id", "G1").putExtra("ticketsItem", item);
        TrainDetailsForTicketsActivity details = Robolectric.buildActivity(TrainDetailsForTicketsActivity.class, open).setup().get();
        waitUntil(() -> details.findViewById(R.id.reloadButton) != null && details.findViewById(R.id.reloadButton).isShown());
        assertTrue(AppHost.visibleTexts(details).contains("服务器暂时无法访问, 请稍后重试"));
    }

    @Test
    public void routeWithoutTrainsShowsTheNoTicketsText() throws Exception {
        TicketsActivity tickets = tickets(submit(startedHome(), "天津南", "广州南"));
        // A route with no trains gives only the no-tickets summary.
        assertEquals("没有查到余票信息", summary(tickets));
    }

    @Test
    public void webVariantOpensThePageWithTheQuery() throws Exception {
        Activity home = startedHome();
        // Setting use_tickets_webview_v2 to "true" makes submit start the web screen instead.
        config("{\"use_tickets_webview_v2\":\"true\"}");
        Intent open = submit(home, "北京南", "上海虹桥");
        assertEquals(TicketsWebViewActivity.class.getName(), open.getComponent().getClassName());

        TicketsWebViewActivity web = Robolectric.buildActivity(TicketsWebViewActivity.class, open).setup().get();
        WebView page = (WebView) ((android.view.ViewGroup) web.findViewById(R.id.webViewContainer)).getChildAt(0);
        // From and to are percent-encoded in the asset URL, id is empty, and date is copied from
        // the Intent.
        assertEquals("file:///android_asset/12306/tickets.html?from=%E5%8C%97%E4%BA%AC%E5%8D%97&to="
                + "%E4%B8%8A%E6%B5%B7%E8%99%B9%E6%A1%A5&id=&date=" + open.getStringExtra("date"),
                shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getJavascriptInterface("server") != null);
        // The page's timetable command opens the route's timetable.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "gap://^showTimetable^北京南^上海虹桥");
        Intent timetable = shadowOf(web).getNextStartedActivity();
        assertEquals(TrainsActivity.class.getName(), timetable.getComponent().getClassName());
        assertEquals("上海虹桥", timetable.getStringExtra("to"));
    }
}
