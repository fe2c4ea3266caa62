/*
 * Stand-in for a launcher on a device: the README's start command. It starts the app in its host,
 * Robolectric, as a user's tap on its icon would, lets the home screen settle and prints what it
 * shows.
 */
package com.calvinor.android.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity home = AppHost.launch().get();
        for (int i = 0; i < 4; i++) {
            AppHost.runStartedServices();
            AppHost.idle(2000);
        }
        AppHost.idle(0);
        System.out.println("==== " + home.getClass().getSimpleName() + " ====");
        for (String text : AppHost.visibleTexts(home)) {
            System.out.println(text);
        }
        System.out.println("====");
    }
}
