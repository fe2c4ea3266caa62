/*
 * Android application object that owns the default SharedPreferences and keeps per-user state
 * there. That state is the query date under "sessionDateTime", favourite trains under "favs_train"
 * and search histories under "histories_v2". Favourites and histories are loaded lazily into
 * fields on first access and written back by the save methods. Adding a history entry schedules a
 * delayed, debounced save. Config flags decide which activity classes open for tickets and train
 * times, and whether a stats tracker is created. The prefs field is only assigned in onCreate, so
 * every preference-backed method relies on onCreate having run first.
 */
package com.calvinor.android.atrain;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.calvinor.android.atrain.activity.HelpActivity;
import com.calvinor.android.atrain.activity.TicketsActivity;
import com.calvinor.android.atrain.activity.TicketsWebViewActivity;
import com.calvinor.android.atrain.activity.TrainTimeActivity;
import com.calvinor.android.atrain.model.FavTrains;
import com.calvinor.android.atrain.model.SearchHistories;
import com.calvinor.android.atrain.model.SearchHistory;
import com.calvinor.android.atrain.utils.WeatherHelper;
import com.calvinor.android.common.AbsApplication;
import com.calvinor.android.common.util.Analytics;
import com.calvinor.android.common.util.DeviceInfo;
import com.calvinor.android.common.util.StringCodec;
import com.calvinor.android.common.util.Serializer;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.utils.IntentCallUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Application extends AbsApplication {

    /**
     * The day-only pattern drops the time of day, so any two timestamps on the same local day
     * format to the same string.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private FavTrains favTrains;
    private SearchHistories searchHistories;

    private SharedPreferences prefs;
    private Handler saveHandler;
    /**
     * A single Runnable instance is kept so removeCallbacks in addSearchHistory can find and
     * cancel the save that is already pending.
     */
    Runnable saveHistoriesTask = this::saveSearchHistories;

    /**
     * Stamps the current moment as the session date and returns that same instance, so the caller
     * formats exactly what was stored.
     */
    private Date updateSessionDateTime() {
        final Date now = new Date();
        setQueryDate(now);
        return now;
    }

    public final void setQueryDate(Date date) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("sessionDateTime", date.getTime());
        editor.apply();
    }

    // Returns the stored query date, renewed when missing or older than today
    public final String getQueryDate() {
        // A stored value of 0 is the default and means no session yet, which renews the date to
        // now.
        final Long lastSessionTime = prefs.getLong("sessionDateTime", 0L);
        Date sessionDate;
        if (lastSessionTime == null || lastSessionTime == 0L) {
            sessionDate = updateSessionDateTime();
        } else {
            sessionDate = new Date(lastSessionTime);
            final Date now = new Date();
            // This builds midnight of today in local time. Any stored date before it is replaced
            // by now, so the returned day is never earlier than today. A stored time from earlier
            // today, or a later date, is kept as it is.
            now.setHours(0); now.setMinutes(0); now.setSeconds(0);
            if (sessionDate.before(now)) {
                sessionDate = updateSessionDateTime();
            }
        }

        return DATE_FORMAT.format(sessionDate);
    }

    public final Class getTicketsClass() {
        // Only the exact string "true" disables the feature. In that case a toast is shown and
        // null is returned, so callers must handle a null class.
        final boolean ticketsDisabled = getConfig("tickets_disabled", "false").equals("true");
        if (ticketsDisabled) {
            Toast.makeText(this, getConfig("tickets_disabled_desc", "余票查询暂不可用, 请过后重试或者联系我们"), Toast.LENGTH_SHORT).show();
            return null;
        }

        // The WebView screen is used only when the flag reads exactly "true"; any other value
        // falls back to TicketsActivity.
        final boolean useTicketsWebView =
                getConfig("use_tickets_webview_v2", "false").equals("true");

        return useTicketsWebView ? TicketsWebViewActivity.class : TicketsActivity.class;
    }

    public final Class getTrainTimeClass() {
        // This follows the same pattern as getTicketsClass: on "true" a toast is shown and null is
        // returned instead of TrainTimeActivity.
        final boolean trainTimeDisabled = getConfig("train_time_disabled", "false").equals("true");
        if (trainTimeDisabled) {
            Toast.makeText(this, getConfig("train_time_disabled_desc", "正晚点查询暂不可用, 请过后重试或者联系我们"), Toast.LENGTH_SHORT).show();
        }
        return trainTimeDisabled ? null : TrainTimeActivity.class;
    }

    /**
     * Without a connection, queries that may use the cache are answered from it.
     */
    public final boolean isOffline() {
        return !isNetworkConnected();
    }

    @Override
    public final HttpClient getHttpClient() {
        return HttpClient.getInstance(this, "chc");
    }

    /**
     * Any of three cases yields a new empty FavTrains: a missing or empty stored string, a failed
     * deserialization, or a failed cast. The instance is cached, so later calls and saveFavTrains
     * all use the same object.
     */
    public final FavTrains getFavTrains() {
        if (favTrains == null) {
            String favs = prefs.getString("favs_train", null);
            if (favs != null && favs.length() > 0) {
                try {
                    favTrains = (FavTrains) Serializer.deserializeString(favs);
                } catch (Exception ignore) {

                }
            }

            if (favTrains == null) {
                favTrains = new FavTrains();
            }
        }

        return favTrains;
    }

    /**
     * This loads lazily like getFavTrains, but from "histories_v2". Failures are swallowed and
     * replaced by an empty SearchHistories that stays cached.
     */
    public final SearchHistories getSearchHistories() {
        if (searchHistories == null) {
            String histories = prefs.getString("histories_v2", null);
            if (histories != null && histories.length() > 0) {
                try {
                    searchHistories = (SearchHistories) Serializer.deserializeString(histories);
                } catch (Exception ignore) {

                }
            }

            if (searchHistories == null) {
                searchHistories = new SearchHistories();
            }
        }

        return searchHistories;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Removes any value under the "HISTORY" key; no other code here reads that key.
        if (prefs.contains("HISTORY")) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.remove("HISTORY");
            editor.apply();
        }

        WeatherHelper.loadCityAliases(this);
    }

    /**
     * Does nothing if histories were never loaded. Serialization errors are swallowed, so nothing
     * is written and the earlier stored value stays.
     */
    public final void saveSearchHistories() {
        if (searchHistories != null) {
            try {
                final String content = StringCodec.encode(Serializer.serialize(searchHistories));
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("histories_v2", content);
                editor.apply();
            } catch (Exception ignore) {

            }
        }
    }

    /**
     * Does nothing if favourites were never loaded; any failure leaves the earlier stored value in
     * place.
     */
    public final void saveFavTrains() {
        if (favTrains != null) {
            try {
                final String content = StringCodec.encode(Serializer.serialize(favTrains));
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("favs_train", content);
                editor.apply();
            } catch (Exception ignore) {

            }
        }
    }

    @Override
    public final String getAppName() {
        return getString(R.string.app_name);
    }

    /**
     * Opens a mail to the developers, its subject naming the app and its version.
     */
    public static void sendMail(Context context) {
        final Application app = (Application) context.getApplicationContext();
        // Subject takes the form "AppName (versionName, packageName)".
        final String title = app.getAppName() + " (" + DeviceInfo.getVersionName(app) + ", " + app.getPackageName() + ")";
        IntentCallUtils.sendEmail(context, app.getAppName(), title, "feedback@mail.example",
                "\n\n\n\n-----------\n" + app.getString(com.calvinor.android.common.R.string.kit_feedback_notice));
    }

    public static void startHelpActivity(Context context) {
        final Intent intent = new Intent(context, HelpActivity.class);
        context.startActivity(intent);
    }

    @Override
    public final Analytics createTracker() {
        // The default is "true", so the tracker is created unless the config value is something
        // else; otherwise no tracker (null) is returned.
        final String useUmeng = getConfig("use_stats_umeng", "true");
        if (useUmeng != null && useUmeng.equals("true")) {
            return com.calvinor.android.common.analytics.Analytics.getInstance();
        }

        return null;
    }

    /**
     * The new entry goes to index 0, so the newest is first. Each call cancels the pending save
     * and posts a new one 3000 ms out, so a burst of adds produces one write 3 s after the last.
     * The Handler is created on the first call and bound to that thread's Looper.
     */
    public final void addSearchHistory(SearchHistory searchHistory) {
        getSearchHistories().add(0, searchHistory);

        if (saveHandler == null) {
            saveHandler = new Handler();
        }

        saveHandler.removeCallbacks(saveHistoriesTask);
        saveHandler.postDelayed(saveHistoriesTask, 3000L);
    }

}
