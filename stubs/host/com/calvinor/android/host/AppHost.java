/*
 * Stand-in for the part of the Android host that Robolectric leaves to its caller: it starts the
 * manifest's launcher activity as a launcher would, runs the services the app has started as the
 * system would, lets the main thread's posted work happen, and reads what a screen shows.
 */
package com.calvinor.android.host;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {

    private AppHost() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the activity the manifest names as launcher and brings it to the front.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Handles, in the order they were started, the intents of every service started so far, and
     * of those these start in turn.
     */
    public static void runStartedServices() throws Exception {
        while (runNextStartedService()) {
            idle(0);
        }
    }

    /**
     * Handles the intent of the service started first and not handled yet; false when there is
     * none.
     */
    public static boolean runNextStartedService() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return false;
        }
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        IntentService service = Robolectric.buildService((Class<IntentService>) cls, intent).create().get();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        service.onDestroy();
        return true;
    }

    /**
     * Lets the main thread run what is due now and what is posted within the next millis.
     */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * The texts of the visible text views of the activity's window, top to bottom.
     */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
