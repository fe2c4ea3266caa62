package com.calvinor.android.atrain;

import com.calvinor.android.atrain.service.StationsMetaDataService;
import com.calvinor.android.common.http.HttpClient;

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
    }

    protected static Application app() {
        return (Application) com.calvinor.android.host.AppHost.context();
    }
}
