/*
 * Checks the server status message on the home card. Running the started services fetches it,
 * fills the card, stores the config in shared preferences and makes the card's link open. A newer
 * served version shows an update text and one notification, which a repeat of the same message
 * does not raise again. Another test reads the private OkHttp client by reflection to check that a
 * refused answer leaves no connection in use, and the last counts SystemMessageService starts
 * against a down host.
 */
package com.calvinor.android.atrain;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calvinor.android.common.AbsApplication;
import com.calvinor.android.common.StatusMessage;
import com.calvinor.android.common.SystemMessageService;
import com.calvinor.android.host.AppHost;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatusMessageTest extends AppTestCase {

    @Test
    public void serverMessageShowsOnTheCardAndItsConfigIsRead() throws Exception {
        Activity home = AppHost.launch().get();
        AppHost.runStartedServices();

        assertEquals(View.VISIBLE, home.findViewById(R.id.card_msg).getVisibility());
        TextView message = (TextView) home.findViewById(R.id.system_msg);
        assertEquals("欢迎使用! 春运期间车票紧张, 请提前查询购票信息。", message.getText().toString());
        // The fetched value overrides the "20" default passed to getConfig and is also persisted
        // as JSON under _appconfigs_key.
        assertEquals("30", app().getConfig("buy_pre_days", "20"));
        String stored = app().getSharedPreferences("_appconfigs", Context.MODE_PRIVATE).getString("_appconfigs_key", "");
        assertTrue(stored.contains("\"buy_pre_days\":\"30\""));

        // The one link in the message makes the whole text open it.
        message.performClick();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://apps.server.example/news", view.getDataString());
    }

    @Test
    public void aRefusedAnswerGivesItsConnectionBack() throws Exception {
        // fetchUrl returns null for an answer the server refuses.
        assertNull(app().getHttpClient().fetchUrl("http://apps.server.example/app_metadata_gone"));
        Field client = com.calvinor.android.common.http.HttpClient.class.getDeclaredField("client");
        client.setAccessible(true);
        okhttp3.ConnectionPool pool = ((okhttp3.OkHttpClient) client.get(app().getHttpClient())).connectionPool();
        // Every pooled connection must be idle, which holds only if the refused response was
        // released.
        assertEquals(pool.connectionCount(), pool.idleConnectionCount());
    }

    @Test
    public void newerVersionShowsTheUpdateTextAndNotification() throws Exception {
        // Setting the installed versionCode to 0 makes the served version newer.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 0;
        Activity home = AppHost.launch().get();
        AppHost.runStartedServices();

        assertEquals("新版本可以更新了, 点击下载", ((TextView) home.findViewById(R.id.system_msg)).getText().toString());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        // Clicking the text opens the download URL and also clears the notification.
        home.findViewById(R.id.system_msg).performClick();
        assertEquals("http://apps.server.example/download", shadowOf(home).getNextStartedActivity().getDataString());
        assertEquals(0, shadowOf(notifications).size());

        // The same answer fetched again a minute later is the same message: no second
        // notification so soon.
        Field kept = AbsApplication.class.getDeclaredField("statusMessage");
        kept.setAccessible(true);
        ((StatusMessage) kept.get(app())).updateTime -= 61000;
        app().showUpdateNotification();
        AppHost.runStartedServices();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void failedFetchLeavesTheCardHiddenAndRetriesThreeTimes() throws Exception {
        app().serverConfig.host = "http://down.server.example";
        Activity home = AppHost.launch().get();
        int fetches = 0;
        // Six rounds; each drains the started services, counting SystemMessageService starts, then
        // idles 6000 ms. A first fetch plus three retries gives four.
        for (int i = 0; i < 6; i++) {
            Intent started;
            while ((started = shadowOf(app()).peekNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(SystemMessageService.class.getName())) {
                    fetches++;
                }
                AppHost.runNextStartedService();
                AppHost.idle(0);
            }
            AppHost.idle(6000);
        }
        assertEquals(4, fetches);
        assertEquals(View.GONE, home.findViewById(R.id.card_msg).getVisibility());
        // With no config fetched, getConfig returns the null default it was given.
        assertNull(app().getConfig("buy_pre_days", null));
    }
}
