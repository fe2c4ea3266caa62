/*
 * Drives the station-to-station timetable screens under Robolectric. Each test opens the home
 * screen through startedHome, walks to the search form with form, and submits it with search,
 * which builds the results activity from the Intent the form started. ids and summary read back
 * the result list and its title line, so the assertions compare train ids in list order and the
 * title text. The tests cover the listed order before and after sorting, type filtering and its
 * reset link, sharing, the tickets button, reversing the route, a reload that cannot reach the
 * server, and refusal of empty or unknown stations.
 */
package com.calvinor.android.atrain;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinor.android.atrain.activity.TrainDetailsActivity;
import com.calvinor.android.atrain.activity.TrainsActivity;
import com.calvinor.android.atrain.activity.TrainsPrepareActivity;
import com.calvinor.android.atrain.model.TrainsInfoItem;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.host.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimetableTest extends AppTestCase {

    /**
     * Clicks the home screen's first navigation button and builds the form from the Intent that
     * click started, not from a bare Intent, so whatever extras home put in reach the form; setup
     * runs the activity through create, start and resume.
     */
    private static Activity form(Activity home) {
        home.findViewById(R.id.navButton1).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        Activity form = Robolectric.buildActivity(TrainsPrepareActivity.class, intent).setup().get();
        AppHost.idle(0);
        return form;
    }

    /**
     * Fills both station fields, submits, and builds the results activity from the Intent the
     * submit queued; the content pane being shown is the condition handed to waitUntil before the
     * activity is returned, so callers read the list after loading.
     */
    private static TrainsActivity search(Activity form, String from, String to) throws Exception {
        ((EditText) form.findViewById(R.id.from)).setText(from);
        ((EditText) form.findViewById(R.id.to)).setText(to);
        form.findViewById(R.id.submit).performClick();
        // getNextStartedActivity consumes the Intent it returns, so when one form is submitted
        // twice each search call reads the Intent of its own submit.
        Intent intent = shadowOf(form).getNextStartedActivity();
        TrainsActivity trains = Robolectric.buildActivity(TrainsActivity.class, intent).setup().get();
        waitUntil(() -> trains.findViewById(R.id.contentPane).isShown());
        return trains;
    }

    /**
     * Collects the id of every adapter row in adapter order; an empty adapter gives an empty list.
     */
    static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((TrainsInfoItem) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    private static String summary(Activity trains) {
        return ((TextView) trains.findViewById(R.id.resultTitleText)).getText().toString();
    }

    @Test
    public void searchListsTheTrainsBetweenTwoStationsInTheChosenOrder() throws Exception {
        Activity home = startedHome();
        TrainsActivity trains = search(form(home), "北京南", "南京南");
        ListView list = (ListView) trains.findViewById(R.id.listView);

        // Default order, before any sort is chosen; the count of 4 in the title matches these four
        // rows.
        assertEquals(Arrays.asList("G101", "G1", "G7", "D301"), ids(list));
        assertTrue(summary(trains), summary(trains).startsWith("北京南到南京南共有4趟列车, 查看南京天气, 地图"));
        // Index 1 is G1 in the default order: it leaves at 09:00 and takes 3:27, so it arrives at
        // 09:00 + 3:27 = 12:27, the time the share text checks in another test.
        TrainsInfoItem g1 = (TrainsInfoItem) list.getAdapter().getItem(1);
        assertEquals("09:00", g1.getFromTime());
        assertEquals("3:27", g1.getDuration());

        trains.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the fourth entry of the sort dialog (position 3); the ids below show it moves G101
        // from first to third while D301 stays last.
        sort.getListView().performItemClick(null, 3, 3);
        AppHost.idle(0);
        assertEquals(Arrays.asList("G1", "G7", "G101", "D301"), ids(list));

        // Position 2 is clicked after the sort, so the row is G101; in the default order the same
        // position would have been G7.
        list.performItemClick(null, 2, 2);
        Intent details = shadowOf(trains).getNextStartedActivity();
        assertEquals(TrainDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("G101", details.getStringExtra("id"));

        // The search is a recent one now.
        trains.finish();
        // The recent entry joins the two stations with a dash padded by two spaces on each side,
        // and this contains check needs that exact spacing.
        assertTrue(AppHost.visibleTexts(AppHost.launch().get()).contains("北京南  -  南京南"));
    }

    @Test
    public void typeFilterNarrowsTheListAndTheLinkResetsIt() throws Exception {
        TrainsActivity trains = search(form(startedHome()), "北京", "上海");
        ListView list = (ListView) trains.findViewById(R.id.listView);
        // The looser names 北京 and 上海 list five trains, T109 being the one the 北京南 to 南京南 search
        // lacks.
        assertEquals(Arrays.asList("G101", "G1", "G7", "D301", "T109"), ids(list));

        trains.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter));
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) filter.findViewById(R.id.filter_d)).setChecked(true);
        ((CheckBox) filter.findViewById(R.id.filter_t)).setChecked(true);
        // Confirming with filter_d and filter_t ticked keeps only D301 and T109; the G trains drop
        // out.
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        assertEquals(Arrays.asList("D301", "T109"), ids(list));
        // The title ends with the filtered count and the reset link text, which is why the link is
        // taken as the last span below.
        assertTrue(summary(trains), summary(trains).endsWith("筛选后剩2趟列车, 重设筛选条件"));

        // The reset link opens the filter again, where clearing shows every train.
        TextView text = (TextView) trains.findViewById(R.id.resultTitleText);
        Spannable spans = (Spannable) text.getText();
        ClickableSpan[] links = spans.getSpans(0, spans.length(), ClickableSpan.class);
        // The reset link is taken as the last ClickableSpan, matching the title ending with the
        // reset text asserted above; a title without spans would give an empty array here.
        links[links.length - 1].onClick(text);
        filter = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reopening keeps the earlier choice: filter_d is still ticked.
        assertTrue(((CheckBox) filter.findViewById(R.id.filter_d)).isChecked());
        filter.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.idle(0);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        // Five is the unfiltered count seen before the filter was applied.
        assertEquals(5, ids(list).size());
    }

    @Test
    public void reverseShareAndTicketsButtonUseTheRoute() throws Exception {
        TrainsActivity trains = search(form(startedHome()), "北京南", "南京南");
        ListView list = (ListView) trains.findViewById(R.id.listView);

        // The share menu starts an Intent whose EXTRA_INTENT holds the actual send Intent; subject
        // and text are read from that inner one.
        trains.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        Intent share = shadowOf(trains).getNextStartedActivity();
        // text is the inner Intent's toString, used only as the failure message of the assertion
        // on the shared text.
        String text = share.getParcelableExtra(Intent.EXTRA_INTENT).toString();
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("北京南-南京南的列车信息", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The G1 line shows departure 09:00 and arrival 12:27, consistent with the 3:27 duration
        // read from the list.
        assertTrue(text, sent.getStringExtra(Intent.EXTRA_TEXT).contains("G1 北京南(09:00)-南京南(12:27) 3:27"));

        // The floating button asks for confirmation; its positive button starts the tickets
        // activity the app reports through getTicketsClass, carrying the searched from station and
        // the date the results screen holds.
        trains.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        Intent tickets = shadowOf(trains).getNextStartedActivity();
        assertEquals(app().getTicketsClass().getName(), tickets.getComponent().getClassName());
        assertEquals("北京南", tickets.getStringExtra("from"));
        assertEquals(trains.getDate(), tickets.getStringExtra("date"));

        // Reversing also asks for confirmation before the route is swapped and searched again.
        trains.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reverse));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        // The reversed list is checked through waitUntil rather than right after the click; 南京南 to
        // 北京南 lists only G2, and the title count says 1.
        waitUntil(() -> ids(list).equals(Arrays.asList("G2")));
        assertTrue(summary(trains).startsWith("南京南到北京南共有1趟列车"));
    }

    @Test
    public void refreshAsksTheServerInsteadOfTheCache() throws Exception {
        TrainsActivity trains = search(form(startedHome()), "北京南", "南京南");
        // The current proxy port is kept so the finally block can put it back for later tests.
        String port = System.getProperty("http.proxyPort");
        // The server goes away: nothing but the cache can answer now.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // The private client field of the HttpClient instance holds the OkHttpClient; evicting its
        // pooled connections stops the reload from reusing a connection opened for the first
        // search.
        java.lang.reflect.Field client = HttpClient.class.getDeclaredField("client");
        client.setAccessible(true);
        ((okhttp3.OkHttpClient) client.get(HttpClient.getInstance(app(), "chc"))).connectionPool().evictAll();
        try {
            // The reload ends with the reload button back and the loading text showing the
            // server-unreachable message, which shows the request went to the network and was not
            // answered from the cache.
            trains.findViewById(R.id.reloadButton).performClick();
            waitUntil(() -> trains.findViewById(R.id.reloadButton).isShown());
            assertEquals("服务器暂时无法访问, 请稍后重试",
                    ((TextView) trains.findViewById(R.id.loadingText)).getText().toString());
        } finally {
            // Restored in finally so a failed assertion does not leave later tests pointing at the
            // closed port.
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void formRefusesAnEmptyStation() throws Exception {
        Activity form = form(startedHome());
        ((EditText) form.findViewById(R.id.from)).setText("");
        form.findViewById(R.id.submit).performClick();
        // Only the from field is emptied; submitting starts no activity, and the refusal comes as
        // a toast.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals("请输入正确的车站名称", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownStationAndNoTrainAreTold() throws Exception {
        Activity form = form(startedHome());
        // Both searches reuse one form, each search call reading the Intent of its own submit.
        TrainsActivity unknown = search(form, "北京南", "火星");
        // An unknown station gives this whole title, with no count and no links.
        assertEquals("没有找到输入的车站或车次, 请检查后重试", summary(unknown));
        TrainsActivity none = search(form, "天津南", "广州南");
        // When no direct train runs, the title starts with the results screen's date, and the
        // checkMiddle view is shown.
        assertTrue(summary(none).startsWith(none.getDate() + ", 天津南到广州南没有直达的列车"));
        assertTrue(none.findViewById(R.id.checkMiddle).isShown());
    }
}
