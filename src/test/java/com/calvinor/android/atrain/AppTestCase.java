package com.calvinor.android.atrain;

import com.calvinor.android.atrain.service.StationsMetaDataService;
import com.calvinor.android.common.http.HttpClient;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * A test of the app against the stand-in server. Every test is a new start of the app, so what a
 * process keeps in static fields is cleared before it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void newProcess() throws Exception {
        Field client = HttpClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        client.set(null, null);
        Field sync = StationsMetaDataService.class.getDeclaredField("lastSyncTime");
        sync.setAccessible(true);
        sync.set(null, 0L);
        // The bus of the last test may wait for a delivery its main thread never ran.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /**
     * Waits for work on other threads (jobs, filters) while letting the main thread run what
     * they post, until the condition holds.
     */
    protected static void waitUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            com.calvinor.android.host.AppHost.idle(0);
        }
    }

    /**
     * The home screen after the app started and the services it starts have run.
     */
    protected static android.app.Activity startedHome() throws Exception {
        android.app.Activity home = com.calvinor.android.host.AppHost.launch().get();
        com.calvinor.android.host.AppHost.runStartedServices();
        com.calvinor.android.host.AppHost.idle(1500);
        com.calvinor.android.host.AppHost.runStartedServices();
        return home;
    }

    /**
     * A new process: the app keeps nothing in memory but what it stored (searches are stored 3 s
     * after the last).
     */
    protected static void restart() throws Exception {
        com.calvinor.android.host.AppHost.idle(3000);
        for (String name : new String[] { "favTrains", "searchHistories" }) {
            Field field = Application.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(app(), null);
        }
    }

    /**
     * The remote configuration as if the server had sent it.
     */
    protected static void config(String json) throws Exception {
        Field configs = com.calvinor.android.common.AbsApplication.class.getDeclaredField("configs");
        configs.setAccessible(true);
        configs.set(app(), new org.json.JSONObject(json));
    }

    protected static Application app() {
        return (Application) com.calvinor.android.host.AppHost.context();
    }
}
