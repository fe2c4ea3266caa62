package com.calvinor.android.atrain;

import android.app.Activity;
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

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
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
        assertTrue(texts.contains("还没有查询记录"));
        String tips = ((TextView) home.findViewById(R.id.system_tips)).getText().toString();
        assertTrue(tips, tips.matches("今天是\\d+月\\d+日周.*网络可预订.*农历.*的票"));
        assertEquals(View.GONE, home.findViewById(R.id.card_fav).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.card_msg).getVisibility());
    }

    @Test
    public void shortcutsAndMenuOpenTheirScreens() throws Exception {
        Activity home = AppHost.launch().get();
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
        restart();
        Activity home = AppHost.launch().get();

        assertEquals(View.VISIBLE, home.findViewById(R.id.card_fav).getVisibility());
        assertEquals("G7", ((TextView) home.findViewById(R.id.favId1Text)).getText().toString());
        List<String> texts = AppHost.visibleTexts(home);
        assertTrue(texts.toString(), texts.contains("北京南  -  南京南"));
        assertTrue(!texts.contains("还没有查询记录"));
    }

    @Test
    public void aRunningTimeSearchMadeTwiceShowsOnceOnTheRecentCard() throws Exception {
        startedHome();
        Activity form = Robolectric.buildActivity(TrainTimeActivity.class).setup().get();
        for (boolean arrival : new boolean[] { false, false, true }) {
            TrainTimeTest.ask(form, "石家庄", "K47", arrival);
            form.findViewById(R.id.returnButton).performClick();
        }
        List<String> texts = AppHost.visibleTexts(AppHost.launch().get());
        assertEquals(texts.toString(), 1, Collections.frequency(texts, "K47 从 石家庄"));
        assertEquals(texts.toString(), 1, Collections.frequency(texts, "K47 到 石家庄"));
    }
}
