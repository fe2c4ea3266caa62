/*
 * Tests the favourites and recent-searches screens end to end. The helpers write data through the
 * Application the way the app does, restart() drops what it holds in memory, and each screen is
 * opened from its home button, so the screen must reload from storage. The first test lists two
 * favourites, opens one and removes the other. The second stores five searches and checks the
 * tabs, the screen each row repeats, and clearing.
 */
package com.calvinor.android.atrain;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calvinor.android.atrain.activity.FavsActivity;
import com.calvinor.android.atrain.activity.RecentActivity;
import com.calvinor.android.atrain.activity.TrainDetailsActivity;
import com.calvinor.android.atrain.activity.TrainTimeActivity;
import com.calvinor.android.atrain.activity.TrainsActivity;
import com.calvinor.android.atrain.model.FavTrains;
import com.calvinor.android.atrain.model.SearchHistory;
import com.calvinor.android.atrain.model.TrainDetails;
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

public class FavouritesAndRecentTest extends AppTestCase {

    /**
     * The later count of two rows expects toggleFav to add each new train. Saving is needed so the
     * favourite survives restart().
     */
    private static void favourite(String id, String start, String end) {
        TrainDetails details = new TrainDetails();
        details.setId(id);
        details.setStart(start);
        details.setEnd(end);
        app().getFavTrains().toggleFav(details);
        app().saveFavTrains();
    }

    /**
     * The second test expects these five searches to fill the three tabs with 1, 1 and 2 rows.
     */
    private static SearchHistory search(int type, String from, String to, String id, int extra) {
        SearchHistory history = new SearchHistory();
        history.setType(type);
        history.setFrom(from);
        history.setTo(to);
        history.setId(id);
        history.setExtra(extra);
        app().addSearchHistory(history);
        return history;
    }

    /**
     * Builds the screen from the intent that the home button's click started, so it gets the same
     * extras it gets in use. idle(0) lets work posted while it was created run before the checks.
     */
    private static Activity openFromHome(int button, Class<? extends Activity> screen) throws Exception {
        Activity home = AppHost.launch().get();
        home.findViewById(button).performClick();
        Activity opened = Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup().get();
        AppHost.idle(0);
        return opened;
    }

    @Test
    public void favouritesAreListedOpenedAndRemoved() throws Exception {
        favourite("G7", "北京南", "上海虹桥");
        favourite("Z1", "北京西", "武汉");
        // After a restart the list can only come from what saveFavTrains stored.
        restart();
        FavsActivity favs = (FavsActivity) openFromHome(R.id.favButton, FavsActivity.class);
        ListView list = (ListView) favs.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(AppHost.visibleTexts(favs).containsAll(Arrays.asList("G7", "北京南 - 上海虹桥", "Z1", "北京西 - 武汉")));

        // Position 1 holds Z1, so the rows keep the order in which the favourites were added.
        list.performItemClick(null, 1, 1);
        Intent details = shadowOf(favs).getNextStartedActivity();
        assertEquals(TrainDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Z1", details.getStringExtra("id"));

        // Acts as choosing menu item 0 after a long press on position 0, the G7 row. The list
        // shrinks to one, and after a restart only Z1 remains, so the removal was stored.
        favs.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        assertEquals(1, list.getAdapter().getCount());
        restart();
        List<FavTrains.FavTrain> kept = app().getFavTrains().getTrains();
        assertEquals(1, kept.size());
        assertEquals("Z1", kept.get(0).getId());
    }

    @Test
    public void recentSearchesOfEachKindRepeatAndCanBeCleared() throws Exception {
        search(0, "北京南", "南京南", null, 0);
        search(4, "北京南", "南京南", null, 0);
        search(1, null, null, "G1", 0);
        search(8, "南京南", null, "G1", 0);
        search(8, "南京南", null, "G7", 1);
        restart();
        RecentActivity recent = (RecentActivity) openFromHome(R.id.recentButton, RecentActivity.class);
        TabLayout tabs = (TabLayout) recent.findViewById(R.id.tabs);
        assertEquals("站站", tabs.getTabAt(0).getText().toString());
        assertEquals("正晚点", tabs.getTabAt(2).getText().toString());

        List<ListAdapter> pages = new ArrayList<ListAdapter>();
        for (Fragment page : recent.getSupportFragmentManager().getFragments()) {
            pages.add(((ListView) page.getView()).getAdapter());
        }
        // The fragments come in tab order, so these are the row counts of the first, second and
        // third tab.
        assertEquals(Arrays.asList(1, 1, 2), Arrays.asList(pages.get(0).getCount(), pages.get(1).getCount(), pages.get(2).getCount()));

        Class<?>[] repeats = { TrainsActivity.class, TrainDetailsActivity.class, TrainTimeActivity.class };
        // The first row of each tab must start the query screen of its kind again.
        for (int i = 0; i < 3; i++) {
            ListView list = (ListView) recent.getSupportFragmentManager().getFragments().get(i).getView();
            pages.get(i).getView(0, null, list).performClick();
            Intent again = shadowOf(recent).getNextStartedActivity();
            assertEquals(repeats[i].getName(), again.getComponent().getClassName());
        }
        ListView times = (ListView) recent.getSupportFragmentManager().getFragments().get(2).getView();
        pages.get(2).getView(1, null, times).performClick();
        Intent time = shadowOf(recent).getNextStartedActivity();
        // The newest first: G7 departing, then G1 arriving, both at the same station.
        assertEquals("G1", time.getStringExtra("id"));
        assertEquals("南京南", time.getStringExtra("station"));
        assertEquals(true, time.getBooleanExtra("forArrive", false));

        // Discard asks for confirmation first. Only after the positive button is the history
        // cleared and the screen finished, and the restart shows that the clearing was stored.
        recent.onOptionsItemSelected(new RoboMenuItem(R.id.menu_discard));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        assertTrue(recent.isFinishing());
        restart();
        assertTrue(app().getSearchHistories().isEmpty());
    }
}
