/*
 * Tests the home screen: what a fresh start shows, which screen each shortcut and menu item opens,
 * and whether stored favourites and searches reach its cards after a restart. Two more tests check
 * that a repeated running-time search is listed once and when the rate prompt appears. Each test
 * starts from the cleared state AppTestCase sets up. Only the running-time test waits for the
 * services the app starts, through startedHome.
 */
package com.calvinor.android.atrain;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.calvinor.android.atrain.activity.FavsActivity;
import com.calvinor.android.atrain.activity.HelpActivity;
import com.calvinor.android.atrain.activity.HomeActivity;
import com.calvinor.android.atrain.activity.PreferenceActivity;
import com.calvinor.android.atrain.activity.RecentActivity;
import com.calvinor.android.atrain.activity.StationsActivity;
import com.calvinor.android.atrain.activity.TicketsPrepareActivity;
import com.calvinor.android.atrain.activity.TrainTimeActivity;
import com.calvinor.android.atrain.activity.TrainsPrepareActivity;
import com.calvinor.android.atrain.model.SearchHistory;
import com.calvinor.android.atrain.model.TrainDetails;
import com.calvinor.android.host.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends AppTestCase {

    @Test
    public void launcherShowsTheDashboard() throws Exception {
        Activity home = AppHost.launch().get();
        assertTrue(home instanceof HomeActivity);

        List<String> texts = AppHost.visibleTexts(home);
        assertTrue(texts.containsAll(java.util.Arrays.asList("列车时刻", "余票查询", "正晚点", "手机购票", "铁路资讯", "车站查询")));
        assertTrue(texts.contains("您目前的版本是1.0"));
        // With no stored searches the recent card shows its empty text.
        assertTrue(texts.contains("还没有查询记录"));
        String tips = ((TextView) home.findViewById(R.id.system_tips)).getText().toString();
        // The tip holds today's date and weekday and a lunar date, so only its shape is matched:
        // digits for month and day, 周, then 网络可预订, 农历 and 的票 in that order.
        assertTrue(tips, tips.matches("今天是\\d+月\\d+日周.*网络可预订.*农历.*的票"));
        // With no favourites and no server message both cards stay hidden.
        assertEquals(View.GONE, home.findViewById(R.id.card_fav).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.card_msg).getVisibility());
    }

    @Test
    public void shortcutsAndMenuOpenTheirScreens() throws Exception {
        Activity home = AppHost.launch().get();
        // Each pair is a view id and the screen its click must start. getNextStartedActivity takes
        // each intent off the queue, so every click is checked against its own start.
        Object[][] targets = {
                { R.id.navButton1, TrainsPrepareActivity.class }, { R.id.navButton2, TicketsPrepareActivity.class },
                { R.id.navButton3, TrainTimeActivity.class }, { R.id.navButton6, StationsActivity.class },
                { R.id.favButton, FavsActivity.class }, { R.id.recentButton, RecentActivity.class },
                { R.id.system_about_msg, HelpActivity.class } };
        for (Object[] target : targets) {
            home.findViewById((Integer) target[0]).performClick();
            assertEquals(((Class<?>) target[1]).getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // Settings and feedback open through the options menu, and feedback shares HelpActivity
        // with the about text.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        assertEquals(PreferenceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_feedback));
        assertEquals(HelpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedFavouriteAndSearchShowOnTheCardsAfterARestart() throws Exception {
        Application app = (Application) AppHost.context();
        TrainDetails details = new TrainDetails();
        details.setId("G7");
        details.setStart("北京南");
        details.setEnd("上海虹桥");
        app.getFavTrains().toggleFav(details);
        app.saveFavTrains();
        SearchHistory history = new SearchHistory();
        history.setFrom("北京南");
        history.setTo("南京南");
        history.setType(0);
        app.addSearchHistory(history);
        // restart waits until the search is stored and drops the in-memory lists, so the cards
        // below are read back from storage.
        restart();
        Activity home = AppHost.launch().get();

        assertEquals(View.VISIBLE, home.findViewById(R.id.card_fav).getVisibility());
        assertEquals("G7", ((TextView) home.findViewById(R.id.favId1Text)).getText().toString());
        List<String> texts = AppHost.visibleTexts(home);
        // The recent card writes from and to with two spaces on each side of the dash.
        assertTrue(texts.toString(), texts.contains("北京南  -  南京南"));
        assertTrue(!texts.contains("还没有查询记录"));
    }

    @Test
    public void aRunningTimeSearchMadeTwiceShowsOnceOnTheRecentCard() throws Exception {
        startedHome();
        Activity form = Robolectric.buildActivity(TrainTimeActivity.class).setup().get();
        // Two departure searches and one arrival for the same train and station. The card must
        // show the departure once and keep the arrival as a separate row.
        for (boolean arrival : new boolean[] { false, false, true }) {
            TrainTimeTest.ask(form, "石家庄", "K47", arrival);
            form.findViewById(R.id.returnButton).performClick();
        }
        // Launching home again rebuilds its cards from the updated history.
        List<String> texts = AppHost.visibleTexts(AppHost.launch().get());
        assertEquals(texts.toString(), 1, Collections.frequency(texts, "K47 从 石家庄"));
        assertEquals(texts.toString(), 1, Collections.frequency(texts, "K47 到 石家庄"));
    }

    @Test
    public void ratePromptWaitsItsDaysAndUsesAndEndsOnceRatedUntilAnUpdate() throws Exception {
        android.content.pm.PackageInfo market = new android.content.pm.PackageInfo();
        market.packageName = "com.android.vending";
        shadowOf(app().getPackageManager()).installPackage(market);
        // appRater is private in AbsApplication. It is read by reflection so that its limits can
        // be set to 3 days and 10 uses.
        java.lang.reflect.Field field = com.calvinor.android.common.AbsApplication.class.getDeclaredField("appRater");
        field.setAccessible(true);
        com.calvinor.android.common.util.AppRater rater = (com.calvinor.android.common.util.AppRater) field.get(app());
        rater.daysUntilPrompt = 3;
        rater.usesUntilPrompt = 10;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        long now = System.currentTimeMillis();
        // 15 uses are already past the limit of 10, but a first use one hour ago is under 3 days,
        // so no prompt may show.
        prefs.edit().putInt("APPRATER_KEY_USE_COUNT", 15).putInt("APPRATER_KEY_SIGNIFICANT_EVENT_COUNT", 2)
                .putLong("APPRATER_KEY_FIRST_USE_DATE", now - 3600000L).commit();
        assertNull(ratePrompt());

        // A first use 5 days back meets both limits, so the prompt shows. Rating with the positive
        // button must stop every later prompt.
        prefs.edit().putLong("APPRATER_KEY_FIRST_USE_DATE", now - 5 * 86400000L).commit();
        AlertDialog prompt = ratePrompt();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(ratePrompt());

        // the next version is tracked from its first start, with its own counters
        prefs.edit().putInt("APPRATER_KEY_TRACKING_VERSION_CODE", 2).commit();
        // A stored version of 2 does not match the running one. After two starts the tracked
        // version is 1 and the use count reads 2, counted again rather than from 15, and the rated
        // flag is false.
        app().onCreate();
        app().onCreate();
        assertEquals(1, prefs.getInt("APPRATER_KEY_TRACKING_VERSION_CODE", 0));
        assertEquals(2, prefs.getInt("APPRATER_KEY_USE_COUNT", 0));
        assertFalse(prefs.getBoolean("APPRATER_KEY_RATED_CURRENT_VERSION", true));
    }

    /** The rate dialog that the home screen shows after it started, or null. */
    private static AlertDialog ratePrompt() throws Exception {
        // The previous latest dialog is kept so that a prompt left over from an earlier call is
        // not taken for a new one.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        AppHost.launch();
        // 1600 ms of idle time gives the home screen time to show any prompt it posts after
        // starting.
        AppHost.idle(1600);
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        // A dialog that is the latest but no longer showing counts as no prompt.
        return shown != before && shown.isShowing() ? (AlertDialog) shown : null;
    }
}
