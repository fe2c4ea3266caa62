/*
 * Checks the home buttons whose behavior comes from server configuration (news and booking), the
 * web page's refusal of location and of its JavaScript dialogs while paused, stored settings as
 * read by other screens, the help page's mail menu and the deep links that IntentCallActivity
 * forwards. config(...) sets the values the app reads, so later clicks in the same test see the
 * new text. Toasts are read through ShadowToast and started screens through
 * getNextStartedActivity, which hands back each started Intent once.
 */
package com.calvinor.android.atrain;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.calvinor.android.atrain.activity.FinalizeActivity;
import com.calvinor.android.atrain.activity.HelpActivity;
import com.calvinor.android.atrain.activity.IntentCallActivity;
import com.calvinor.android.atrain.activity.NewsActivity;
import com.calvinor.android.atrain.activity.PreferenceActivity;
import com.calvinor.android.atrain.activity.StationsActivity;
import com.calvinor.android.atrain.activity.TrainsActivity;
import com.calvinor.android.common.WebViewActivity;
import com.calvinor.android.host.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsPromptResult;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsHelpAndLinksTest extends AppTestCase {

    @Test
    public void newsButtonFollowsTheServersConfiguration() throws Exception {
        // Home is launched before the started services are run, so the first news click only gets
        // the toast asking to try later.
        Activity home = AppHost.launch().get();
        home.findViewById(R.id.navButton5).performClick();
        assertEquals("正在获取资讯, 请稍后再试", ShadowToast.getTextOfLatestToast());

        // After the started services run, the same button starts NewsActivity with the configured
        // URL.
        AppHost.runStartedServices();
        home.findViewById(R.id.navButton5).performClick();
        Intent news = shadowOf(home).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
        NewsActivity page = Robolectric.buildActivity(NewsActivity.class, news).setup().get();
        assertEquals("铁路资讯", page.getTitle().toString());
        // The WebView is the first child of the container rather than a view with its own id, so
        // it is taken by index.
        WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(R.id.webViewContainer)).getChildAt(0);
        assertEquals("http://apps.server.example/news", shadowOf(web).getLastLoadedUrl());

        // An empty news URL makes the button report that there is no news; when a disabled text is
        // set alongside a URL, that text is what the toast shows.
        config("{\"train_news_url\":\"\"}");
        home.findViewById(R.id.navButton5).performClick();
        assertEquals("暂时没有资讯", ShadowToast.getTextOfLatestToast());
        config("{\"train_news_disabled_text\":\"资讯暂停\",\"train_news_url\":\"http://apps.server.example/news\"}");
        home.findViewById(R.id.navButton5).performClick();
        assertEquals("资讯暂停", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageGetsNoLocationAndItsDialogsEndWhileTheScreenIsAway() throws Exception {
        Intent news = new Intent(app(), NewsActivity.class).putExtra("url", "http://apps.server.example/news");
        ActivityController<NewsActivity> screen = Robolectric.buildActivity(NewsActivity.class, news).setup();
        WebView web = (WebView) ((android.view.ViewGroup) screen.get().findViewById(R.id.webViewContainer)).getChildAt(0);
        WebChromeClient page = shadowOf(web).getWebChromeClient();
        // Starts as true, so the assertion passes only if the callback actually ran with allow
        // false.
        boolean[] located = { true };
        page.onGeolocationPermissionsShowPrompt("http://apps.server.example", (origin, allow, retain) -> located[0] = allow);
        assertFalse(located[0]);

        // The screen is only paused; the three dialog callbacks then arrive while it is away, and
        // each result must come back cancelled instead of showing a dialog.
        screen.pause();
        // One result per callback, in the order alert, confirm, prompt.
        JsPromptResult[] results = { ShadowJsPromptResult.newInstance(), ShadowJsPromptResult.newInstance(),
                ShadowJsPromptResult.newInstance() };
        page.onJsAlert(web, "http://apps.server.example/news", "a", results[0]);
        page.onJsConfirm(web, "http://apps.server.example/news", "b", results[1]);
        page.onJsPrompt(web, "http://apps.server.example/news", "c", "", results[2]);
        for (JsPromptResult result : results) {
            assertTrue(shadowOf(result).wasCancelled());
        }
    }

    @Test
    public void buyButtonTellsBookingIsNotInTheApp() throws Exception {
        Activity home = AppHost.launch().get();
        home.findViewById(R.id.navButton4).performClick();
        // Without configuration the built-in booking text is shown; setting
        // buy_12306_disabled_desc replaces it on the next click.
        assertEquals("手机订票暂不支持，建议使用官方渠道购票", ShadowToast.getTextOfLatestToast());
        config("{\"buy_12306_disabled_desc\":\"请到车站购票\"}");
        home.findViewById(R.id.navButton4).performClick();
        assertEquals("请到车站购票", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changedSettingsTakeEffectWhereTheyAreRead() throws Exception {
        // Turns __LOCK_SCREEN and __SYSTEM_EXIT_ALERT on and remSortOption off; each later block
        // checks a screen that reads one of them.
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("__LOCK_SCREEN")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("__SYSTEM_EXIT_ALERT")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("remSortOption")).setChecked(false);

        Activity stations = Robolectric.buildActivity(StationsActivity.class).setup().get();
        // With __LOCK_SCREEN checked, a newly built StationsActivity requests portrait
        // orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, stations.getRequestedOrientation());

        Intent search = new Intent(app(), TrainsActivity.class).putExtra("from", "北京南").putExtra("to", "南京南");
        ActivityController<TrainsActivity> screen = Robolectric.buildActivity(TrainsActivity.class, search).setup();
        TrainsActivity trains = screen.get();
        waitUntil(() -> trains.findViewById(R.id.contentPane).isShown());
        trains.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        AppHost.idle(0);
        // The screen is paused and stopped after the sort choice, and with remSortOption off no
        // trainsSort key is present afterwards.
        screen.pause().stop();
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app()).contains("trainsSort"));

        // With the exit alert on, Back on home asks first; confirming ends the app.
        Activity home = AppHost.launch().get();
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The negative button dismisses the question and keeps home running; a second Back is then
        // confirmed with the positive button.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(0);
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        Intent finalize = shadowOf(home).getNextStartedActivity();
        assertEquals(FinalizeActivity.class.getName(), finalize.getComponent().getClassName());
        // The finalize screen must be started with FLAG_ACTIVITY_CLEAR_TOP, tested by masking that
        // bit, and home must be finishing.
        assertTrue((finalize.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(home.isFinishing());
    }

    @Test
    public void helpPageAndFeedbackMail() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView page = (WebView) help.findViewById(R.id.webview);
        assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
        // The help page exposes a JavaScript interface under the name server.
        assertTrue(shadowOf(page).getJavascriptInterface("server") != null);

        // The email menu starts a chooser wrapping an ACTION_SEND Intent, which is taken out
        // through EXTRA_INTENT.
        help.onOptionsItemSelected(new RoboMenuItem(R.id.menu_email));
        Intent chooser = shadowOf(help).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject carries the app name, version name and package name.
        assertEquals("火车时刻表 (1.0, com.calvinor.android.atrain)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void deepLinksOpenAScreenOrAPage() throws Exception {
        // Links take the form scheme, a digit host, then a path: host 0 names an activity class
        // and passes the last segment as "__data"; host 1 passes the rest of the path as a URL to
        // WebViewActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "com.calvinor.android.atrain://0/com.calvinor.android.atrain.activity.TrainsActivity/route"));
        // Resolving through the package manager checks that the manifest routes this scheme to
        // IntentCallActivity.
        assertEquals(IntentCallActivity.class.getName(),
                app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        IntentCallActivity call = Robolectric.buildActivity(IntentCallActivity.class, link).setup().get();
        Intent opened = shadowOf(call).getNextStartedActivity();
        assertEquals(TrainsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("route", opened.getStringExtra("__data"));
        // IntentCallActivity finishes itself once it has forwarded the link.
        assertTrue(call.isFinishing());

        link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.calvinor.android.atrain://1/http://apps.server.example/news"));
        call = Robolectric.buildActivity(IntentCallActivity.class, link).setup().get();
        opened = shadowOf(call).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://apps.server.example/news", opened.getStringExtra("url"));
    }
}
