/*
 * Common base for the app's screens. On create it turns the platform SDK level into two flags,
 * sets the window format and keeps the Application. On start it attaches an ad banner once and
 * registers with EventBus, passing events to handleEvent until stop. Pause, resume and destroy
 * drive the banner's ad adapters in step with the screen. It also supplies list animations and a
 * dialog date picker that labels each day with a festival name or lunar date and hands the chosen
 * date to a DateCallback.
 */
package com.calvinor.android.atrain.activity;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.format.DayFormatter;
import com.calvinor.android.atrain.Application;
import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.utils.AdWhirlBanner;
import com.calvinor.android.atrain.utils.BlankChecks;
import com.calvinor.android.atrain.utils.LunarDate;
import com.calvinor.android.common.Activity;
import com.calvinor.android.common.async.AsyncCallEvent;
import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.adapter.AdAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends Activity {

    /**
     * Must match the key form of festivalDates, since the day formatter looks up each cell by
     * formatting its date with this pattern.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final String[] CHINESE_WEEKDAYS = {"日", "一", "二", "三", "四", "五", "六"};

    protected Application app;

    private AlertDialog dialog;
    protected boolean isOldSdk;
    protected boolean isHoneycombOrLater;
    protected String code;

    /**
     * Ignores time of day: two calendars match when era, year and day of year agree, each read in
     * its own calendar's time zone.
     */
    public static boolean isSameDay(Calendar day1, Calendar day2) {
        return day1.get(Calendar.ERA) == day2.get(Calendar.ERA) &&
               day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR) &&
               day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR);
    }

    final String[] holidays = { "2017-01-02", "2017-01-27", "2017-01-30", "2017-01-31", "2017-02-01", "2017-02-02", "2017-04-03", "2017-04-04", "2017-05-01", "2017-05-29", "2017-05-30", "2017-10-02", "2017-10-03", "2017-10-04", "2017-10-05", "2017-10-06" };
    final String[] workdays = { "2017-01-22", "2017-02-04", "2017-04-01", "2017-05-27", "2017-09-30" };
    /**
     * Paired by index with festivalNames, so both arrays must keep the same length and order;
     * showDatePicker zips them into a map.
     */
    final String[] festivalDates = new String[] { "2017-01-27", "2017-01-28", "2017-04-04", "2017-05-01", "2017-05-30", "2017-06-01", "2017-07-01", "2017-08-01", "2017-10-01", "2017-10-04" };
    final String[] festivalNames = new String[] { "除夕", "春节", "清明节", "劳动节", "端午节", "儿童节", "建党节", "建军节", "国庆节", "中秋节" };


    protected Handler handler = new Handler();

    @Override
    public final boolean isPortraitLocked() {
        // Reads the preference on every call, so a changed setting takes effect the next time it
        // is asked.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("__LOCK_SCREEN", false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // adLoaded stays true for the life of this instance, so the banner is attached on the
        // first start only and kept across later stop and start cycles.
        if (!adLoaded) {
            // 显示广告
            adLayout = AdWhirlBanner.attachAdBanner(this);
        }
        adLoaded = true;

        // Registered here and unregistered in onStop so events arrive only while the screen is
        // started; subclasses overriding either method must call super to keep the pair balanced.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @Override
    protected void onPause() {
        if (adLayout != null) {
            AdWhirlLayout layout = adLayout;
            // Errors from the ad adapters are ignored
            try {
                // The catch wraps the whole loop, so a throw from one adapter skips the adapters
                // after it but never stops the pause.
                for (AdAdapter adapter : layout.adapters) {
                    if (adapter != null) {
                        adapter.pause();
                    }
                }
            } catch (Throwable ignored) {}
            layout.setAdVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adLayout != null) {
            AdWhirlLayout layout = adLayout;
            // Same pattern as onPause: adapters resume after super.onResume, and any throw
            // silently ends the loop.
            try {
                for (AdAdapter adapter : layout.adapters) {
                    if (adapter != null) {
                        adapter.resume();
                    }
                }
            } catch (Throwable ignored) {}
            layout.setAdVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // adLayout stays null if attaching the banner gave null, so destroy runs only on a real
        // layout.
        if (adLayout != null) { adLayout.destroy(); }
        if (dialog != null) { dialog.dismiss(); }
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Screens whose showActionBar returns false keep their action bar untouched.
        if (!showActionBar()) {return;}

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            String className = this.getClass().getName();
            // getName is the fully qualified class name, so any class whose name contains
            // HomeActivity is treated as the top screen and gets no up arrow; every other screen
            // gets one.
            if (!className.contains("HomeActivity")) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
            }
        }
    }

    boolean adLoaded = false;
    AdWhirlLayout adLayout;

    /**
     * Each list child fades in while sliding down from one of its own heights above its slot, over
     * 300 ms.
     */
    public static LayoutAnimationController createListAnimation() {
        AnimationSet set = new AnimationSet(true);

        Animation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(300);
        set.addAnimation(alpha);

        Animation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        trans.setDuration(300);
        set.addAnimation(trans);

        // The delay 0.5 is a fraction of the 300 ms duration, so each child starts 150 ms after
        // the one before; the third child begins at 300 ms.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        return controller;
    }

    public static LayoutAnimationController createFadeAnimation() {
        Animation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(300);

        LayoutAnimationController controller = new LayoutAnimationController(alpha, 0.5f);
        return controller;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AsyncCallEvent event) {
        handleEvent(event);
    }

    /**
     * Empty by default; subclasses override it to react to async call events.
     */
    protected void handleEvent(AsyncCallEvent event) {
    }

    public interface DateCallback {
        void onDateSelected(Date selectedDate);
    }

    /**
     * Inner, not static, because it loads its drawable through the enclosing activity's resources.
     */
    public final class TodayDecorator implements DayViewDecorator {

        private final Calendar today;
        private final int highlightColor = Color.parseColor("#220000FF");
        private final Drawable todayDrawable = getResources().getDrawable(R.drawable.circle_today);

        public TodayDecorator() {
            // Today is fixed when the decorator is built, so a picker left open past midnight
            // keeps marking the previous day.
            today = Calendar.getInstance();
        }

        @Override
        public final boolean shouldDecorate(CalendarDay day) {
            return isSameDay(day.getCalendar(), today);
        }

        @Override
        public final void decorate(DayViewFacade view) {
            view.setBackgroundDrawable(todayDrawable);
        }
    }

    /**
     * date must be non-null; it becomes both the selected and the displayed date, and it is handed
     * back if OK is pressed while the calendar yields no selection.
     */
    public final void showDatePicker(final Date date, final DateCallback callback) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        final MaterialCalendarView materialCalendarView = new MaterialCalendarView(this);
        materialCalendarView.state().edit().setFirstDayOfWeek(Calendar.MONDAY).commit();
        materialCalendarView.setSelectedDate(date);
        materialCalendarView.setCurrentDate(date);
        materialCalendarView.addDecorator(new TodayDecorator());

        // Rebuilt on each call and keyed by the yyyy-MM-dd string, so the formatter finds a cell's
        // festival with one map lookup.
        final Map<String, String> festivals = new HashMap<>();
        for (int i = 0; i < festivalDates.length; i++) {
            festivals.put(festivalDates[i], festivalNames[i]);
        }

        // Each day shows the festival name, or else the lunar month / lunar day
        materialCalendarView.setDayFormatter(new DayFormatter() {
            @NonNull
            @Override
            public String format(@NonNull CalendarDay calendarDay) {
                Date time = calendarDay.getDate();
                LunarDate lunarDay = new LunarDate(time);

                String dateTime = Integer.toString(time.getDate());
                String dateName = festivals.get(DATE_FORMAT.format(time));
                if (dateName == null) {
                    LunarDate day = new LunarDate(time);
                    // On the first day of a lunar month the month name replaces the day name;
                    // month is treated as one-based, so lunar month 1 reads monthNames[0].
                    if (day.day == 1) {
                        dateName = LunarDate.monthNames[day.month - 1] + "月";
                    } else {
                        dateName = LunarDate.dayName(day.day);
                    }
                }

                // A blank label leaves just the day number; otherwise the number sits above the
                // label, e.g. the 5th gives 5, a line break, then the label.
                dateName = !BlankChecks.isBlank(dateName) ? dateTime + "\n" + dateName : dateTime;
                return dateName;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(materialCalendarView);
        builder.setPositiveButton(getString(android.R.string.ok),
            (dialogInterface, which) -> onPositiveClick(materialCalendarView, date, callback, dialogInterface));
        builder.setNegativeButton(getString(android.R.string.cancel),
            (dialogInterface, which) -> dismissDialog(dialogInterface));

        // Kept in a field; each call closes any earlier dialog and replaces it with the new one.
        if (dialog != null) { dialog.dismiss(); }
        dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK string is parsed inside the try, so a non-numeric value leaves both flags false
        // rather than failing onCreate.
        String sdk = Build.VERSION.SDK;
        try {
            int version = Integer.parseInt(sdk);
            if (version < 4) {
                isOldSdk = true;
            }

            if (version >= 11) {
                isHoneycombOrLater = true;
            }

        } catch (Exception e) {
        }

        // Only on API 11 or later is the window switched to a 32-bit RGBA format with dithering.
        if (isHoneycombOrLater) {
            Window window = getWindow();
            window.setFormat(PixelFormat.RGBA_8888);
            window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        }

        // The cast expects the manifest's application class to be Application.
        app = (Application) getApplication();

        this.code = "CHC";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Static, so the button lambda passes in everything it needs; the callback runs before the
     * dialog is dismissed.
     */
    static final void onPositiveClick(MaterialCalendarView calendarView, Date date, DateCallback callback, DialogInterface dialog) {
        CalendarDay selectedDate = calendarView.getSelectedDate();
        callback.onDateSelected(selectedDate != null ? selectedDate.getDate() : date);
        dialog.dismiss();
    }

    static final void dismissDialog(DialogInterface dialog) {
        dialog.dismiss();
    }
}
