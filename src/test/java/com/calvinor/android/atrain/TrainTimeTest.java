/*
 * Tests the screen that gives one train's expected arrival or departure time at one station. ask
 * fills station and train number, picks arrival or departure, submits, and hands over to answer,
 * which idles the host and waits until the result line is shown with text. The tests cover typed
 * queries and the return to the form, an empty field, and a query started from Intent extras that
 * survives recreation.
 */
package com.calvinor.android.atrain;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvinor.android.atrain.activity.TrainDetailsActivity;
import com.calvinor.android.atrain.activity.TrainTimeActivity;
import com.calvinor.android.host.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrainTimeTest extends AppTestCase {

    /**
     * arrival checks radioButton1, otherwise radioButton2; the assertions show these ask for the
     * arrival and the departure time.
     */
    static String ask(Activity form, String station, String id, boolean arrival) throws Exception {
        ((EditText) form.findViewById(R.id.station)).setText(station);
        ((EditText) form.findViewById(R.id.trainId)).setText(id);
        ((RadioButton) form.findViewById(arrival ? R.id.radioButton1 : R.id.radioButton2)).setChecked(true);
        form.findViewById(R.id.submit).performClick();
        return answer(form);
    }

    private static String answer(Activity form) throws Exception {
        AppHost.idle(100);
        TextView result = (TextView) form.findViewById(R.id.result);
        waitUntil(() -> result.isShown() && result.getText().length() > 0);
        return result.getText().toString();
    }

    @Test
    public void arrivalAndDepartureTimesOfATrainAtAStation() throws Exception {
        Activity home = startedHome();
        home.findViewById(R.id.navButton3).performClick();
        Activity form = Robolectric.buildActivity(TrainTimeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        // Lower-case g1 is accepted and shown as G1; 12:27 is the same arrival at 南京南 the
        // timetable search gives G1.
        assertEquals("G1次列车 南京南站 预计到达时间 12:27", ask(form, "南京南", "g1", true));
        // While an answer shows, the form and the tips are hidden.
        assertFalse(form.findViewById(R.id.formWrapper).isShown());
        assertFalse(form.findViewById(R.id.tipsText).isShown());
        TextView timeline = (TextView) form.findViewById(R.id.timelineButton);
        assertEquals("G1 次时刻表", timeline.getText().toString());
        timeline.performClick();
        Intent details = shadowOf(form).getNextStartedActivity();
        assertEquals(TrainDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("G1", details.getStringExtra("id"));

        form.findViewById(R.id.returnButton).performClick();
        AppHost.idle(0);
        assertTrue(form.findViewById(R.id.formWrapper).isShown());
        // Departure at the same station is 12:29, two minutes after arrival.
        assertEquals("G1次列车 南京南站 预计出发时间 12:29", ask(form, "南京南", "G1", false));

        form.findViewById(R.id.returnButton).performClick();
        // A station the train does not serve gives this message instead of a time, and the tips
        // are shown again.
        assertEquals("G1次列车不经过天津南站, 请查看列车时刻表。", ask(form, "天津南", "G1", true));
        assertTrue(form.findViewById(R.id.tipsText).isShown());

        // The queries are recent ones on the home screen now.
        AppHost.idle(3000);
        // The last query, G1 at 天津南, is listed on the home screen as number, 到, station.
        assertTrue(AppHost.visibleTexts(AppHost.launch().get()).contains("G1 到 天津南"));
    }

    @Test
    public void anEmptyFieldIsRefused() throws Exception {
        startedHome();
        // Built with no Intent extras; clearing trainId and submitting brings the empty-station
        // toast and keeps the form up.
        Activity form = Robolectric.buildActivity(TrainTimeActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.trainId)).setText("");
        form.findViewById(R.id.submit).performClick();
        assertEquals("请输入正确的车站名称", ShadowToast.getTextOfLatestToast());
        assertTrue(form.findViewById(R.id.formWrapper).isShown());
    }

    @Test
    public void aRecentQueryAsksAgainByItself() throws Exception {
        startedHome();
        // The extras give station, train number and departure mode, so the screen queries on
        // creation without a submit click.
        Intent again = new Intent(app(), TrainTimeActivity.class).putExtra("station", "武汉").putExtra("id", "G79")
                .putExtra("forArrive", false);
        ActivityController<TrainTimeActivity> screen = Robolectric.buildActivity(TrainTimeActivity.class, again).setup();
        assertEquals("G79次列车 武汉站 预计出发时间 14:17", answer(screen.get()));
        // turned: the answer stays
        Activity turned = screen.recreate().get();
        // recreate rebuilt the activity as on a configuration change; the new instance shows the
        // same answer and keeps the form hidden.
        assertEquals("G79次列车 武汉站 预计出发时间 14:17", answer(turned));
        assertFalse(turned.findViewById(R.id.formWrapper).isShown());
    }
}
