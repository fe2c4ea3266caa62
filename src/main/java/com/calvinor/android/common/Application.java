/*
 * Serves as the base Application class. onCreate relaxes the thread StrictMode policy and records
 * the screen density class. It then loads user and device identity, reads a distribution channel
 * from manifest metadata, and restores cached remote configuration from shared preferences. Last,
 * it updates the rating counters and creates the tracker, the storage and a connectivity listener.
 * Subclasses supply the app name and callbacks. The identity and channel fields set in onCreate
 * feed buildQueryString and buildSystemInfo, and RefreshHandler, registered with the listener,
 * refreshes storage on each message it gets until onTerminate removes it.
 */
package com.calvinor.android.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.calvinor.android.common.component.AppComponent;
import com.calvinor.android.common.http.HttpRequester;
import com.calvinor.android.common.utils.AppCallbacks;
import com.calvinor.android.common.utils.AppInfo;
import com.calvinor.android.common.utils.AppRater;
import com.calvinor.android.common.utils.AppStorage;
import com.calvinor.android.common.utils.MailSender;
import com.calvinor.android.common.utils.NetworkConnectivityListener;
import com.calvinor.android.common.utils.StringUtils;
import com.calvinor.android.common.utils.UserInfo;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public abstract class Application extends android.app.Application {

    /**
     * Components by key, created on first request and reused afterwards; all access synchronizes
     * on the map itself.
     */
    private Map<String, AppComponent> cache;

    private AppRater appRater;

    /**
     * Static, so it is shared across instances; onCreate sets it and replaces null with "".
     */
    private static String channel;

    private StatusMessage statusMessage;

    /**
     * Set by setRemoteConfigs or restored in onCreate from the "configs" member of the cached
     * JSON; read by getConfig.
     */
    private JSONObject remoteConfigs;

    public final AppStorage getStorage() {
        return storage;
    }

    /**
     * Created near the end of onCreate; getMetadataPath, and so showUpdateNotification, need it
     * set.
     */
    public AppStorage storage;

    public AppTracker tracker;

    /**
     * After onCreate exactly one of these three is true: low below 1.0, medium from 1.0 up to 1.5,
     * high at 1.5 and above.
     */
    private boolean highDensity;
    private boolean mediumDensity;
    private boolean lowDensity;

    private String userId;
    private long userTime;
    private String deviceId;

    Handler handler = new Handler();

    public Application() {
        super();
        cache = new HashMap<String, AppComponent>();
    }

    private String getMetadataPath() {
        return storage.getBasePath() + "/app_metadata";
    }

    /**
     * Creates a component for a key on first request and caches it under the lock, so concurrent
     * callers with the same key get the same instance.
     */
    public final AppComponent getCachedComponent(String key) {
        synchronized (cache) {
            AppComponent component = cache.get(key);

            if (component == null) {
                component = new AppComponent(this, key);
                cache.put(key, component);
            }

            return component;
        }
    }

    /**
     * createCallbacks is called again on each request; a null result is replaced by a no-op
     * implementation, so this never returns null.
     */
    public final AppCallbacks getCallbacks() {
        final AppCallbacks callbacks = createCallbacks();

        if (callbacks == null) {
            return new AppCallbacks() {
                @Override
                public final void onStart(Context context) {

                }

                @Override
                public final void onStop(Context context) {

                }

                @Override
                public final void onEvent(Context context, String category) {
                }
            };

        }

        return callbacks;
    }

    /**
     * Returns the HTTP requester used by this application.
     */
    public HttpRequester getHttpClient() {
        return HttpRequester.getInstance(this, null);
    }

    public abstract String getAppName();

    public abstract AppCallbacks createCallbacks();

    public final StatusMessage getStatusMessage() {
        return statusMessage;
    }

    public final void setStatusMessage(StatusMessage message) {
        this.statusMessage = message;
    }

    /**
     * Values come back through optString, so a number or boolean is returned as text; the default
     * applies only when no configs are loaded or the key is absent.
     */
    public final String getConfig(String key, String defaultValue) {
        if (remoteConfigs != null && remoteConfigs.has(key)) {
            return remoteConfigs.optString(key);
        } else {
            return defaultValue;
        }
    }

    public final int getVersionCode() {
        return AppInfo.getVersionCode(this);
    }

    public final String getVersionName() {
        return AppInfo.getVersionName(this);
    }

    public final String getLanguage() {
        return AppInfo.getLanguage(this);
    }

    /**
     * Null or empty input becomes "" instead of being encoded, so optional fields such as userId
     * produce "userId=" rather than failing.
     */
    public static String urlEncode(String value)
            throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(value)) {
            value = "";
        } else {
            value = URLEncoder.encode(value, "utf-8");
        }
        return value;
    }

    /**
     * Values are URL-encoded, except versionCode, which is an integer; for example SDK 28 and
     * model "A B" start the string with "sdk=28&model=A+B". Any exception leaves the result as "".
     */
    public final String buildQueryString() {

        final int sdk = Build.VERSION.SDK_INT;

        final String model = Build.MODEL;

        final String appName = getPackageName();

        final int versionCode = AppInfo.getVersionCode(this);
        final String versionName = AppInfo.getVersionName(this);
        final String lang = AppInfo.getLanguage(this);
        final String country = AppInfo.getCountry(this);

        String result = "";

        try {
            result = "sdk=" + urlEncode(String.valueOf(sdk)) + "&model="
                    + urlEncode(model) + "&appName=" + urlEncode(appName)
                    + "&versionCode=" + versionCode + "&versionName="
                    + urlEncode(versionName) + "&lang=" + urlEncode(lang)
                    + "&country=" + urlEncode(country) + "&channel="
                    + urlEncode(channel) + "&userId=" + urlEncode(userId)
                    + "&userTime=" + urlEncode(userTime + "") + "&deviceId="
                    + urlEncode(deviceId);
        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Builds a pipe-separated line with short keys, such as "S:28|M:...|V:...". Unlike the query
     * string, values are not encoded, and null fields appear as the text null.
     */
    private String buildSystemInfo() {

        final int sdk = Build.VERSION.SDK_INT;
        final String model = Build.MODEL;
        final int versionCode = AppInfo.getVersionCode(this);
        final String lang = AppInfo.getLanguage(this);
        String network = "N/A";

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        // No active network gives "null", Wi-Fi gives "WIFI", and any other type gives its subtype
        // name.
        if (activeNetInfo == null) {
            network = "null";
        } else {
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                network = "WIFI";
            } else {
                network = activeNetInfo.getSubtypeName();
            }
        }

        String timezone = "N/A";

        try {
            // Pattern "Z" prints the local zone offset, for example +0800; a failure keeps "N/A".
            SimpleDateFormat sdf = new SimpleDateFormat("Z");
            timezone = sdf.format(new Date());
        } catch (Exception ex) {
        }

        String countryCode = "N/A";
        String operatorName = "N/A";

        try {
            // Both telephony values are read inside one try, so a failure leaves both at "N/A".
            TelephonyManager tm = (TelephonyManager) getBaseContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);

            countryCode = tm.getSimCountryIso();
            operatorName = tm.getNetworkOperatorName();
        } catch (Exception ex) {

        }

        final String info = "S:" + sdk + "|M:" + model + "|V:" + String.valueOf(versionCode) + "|N:" + network
                + "|L:" + lang + "|C:" + countryCode + "|O:" + operatorName +
                 "|T:" + timezone + "|CH:" + channel
                + "|UID:" + userId + "|UT:" + userTime + "|DID:" + deviceId;

        return info;
    }

    /**
     * The subject combines app name, version name and package. The body starts with blank lines
     * for the user's text, followed by a separator, the system info line and a notice string.
     */
    public final void sendFeedback(Context context) {
        String title = getAppName()
                + " ("
                + AppInfo.getVersionName(this)
                + ", " + getPackageName()
                + ")";

        String description = "\n\n\n\n-----------\n" +
                  buildSystemInfo() + "\n" + getString(R.string.kit_feedback_notice);

        MailSender.send(context, getAppName(), title,
                "feedback@mail.example", description);
    }

    public final AppRater getAppRater() {
        return appRater;
    }

    /**
     * True only when there is an active network that reports itself connected; a network that is
     * still connecting counts as offline.
     */
    public final boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            return true;
        }
        return false;
    }

    private NetworkConnectivityListener mConnectivityListener;
    private Handler mConnectivityHandler;

    /**
     * Static and handed the application through the ActivityHandler base, which passes it back as
     * targetObject; each message it handles refreshes storage.
     */
    private static final class RefreshHandler extends ActivityHandler {

        @Override
        public final void handleMessage(Message msg, Object targetObject) {
            final Application app = ((Application) targetObject);

            app.storage.refresh();
        }

        public RefreshHandler(final Application app) {
            super(app);
        }
    }

    @Override
    public void onTerminate() {

        // Removes this handler from the listener's map before stopping the listener, undoing the
        // registration made at the end of onCreate.
        if (mConnectivityListener != null) {
            mConnectivityListener.handlers.remove(mConnectivityHandler);
            mConnectivityListener.stopListening();
        }

        super.onTerminate();
    }

    @Override
    public void onCreate() {
        try {
            // Looks up StrictMode and ThreadPolicy by reflection and installs ThreadPolicy.LAX on
            // the calling thread; where these classes are missing, the Throwable is swallowed and
            // startup goes on.
            Class<?> cls = Class.forName("android.os.StrictMode");
            Class<?> tpp = Class
                    .forName("android.os.StrictMode$ThreadPolicy");
            Object vmPolicy = tpp.getField("LAX").get(null);

            Method method = cls.getMethod("setThreadPolicy",
                    new Class[] { tpp });
            method.invoke(null, new Object[] { vmPolicy });

        } catch (Throwable t) {
        }

        super.onCreate();

        // Example: a density of 0.75 gives low, 1.0 gives medium, and 1.5 or 2.0 gives high.
        final float logicalDensity = getResources().getDisplayMetrics().density;

        highDensity = logicalDensity >= 1.5;
        lowDensity = logicalDensity < 1.0;
        mediumDensity = logicalDensity >= 1.0 && logicalDensity < 1.5;

        // start user tracking

        final UserInfo ui = UserInfo.get(this);

        userId = ui.userId;
        userTime = ui.userTime;

        // When the Android id is empty a fallback id is used; when both are empty deviceId stays
        // null.
        String androidId = AppInfo.getAndroidId(this);

        if (TextUtils.isEmpty(androidId)) {
            androidId = AppInfo.getFallbackDeviceId(this);
        }

        if (!TextUtils.isEmpty(androidId)) {
            try {

                // A name-based UUID over the UTF-8 bytes, with hyphens removed, gives 32 hex
                // digits, and the same source string always gives the same deviceId.
                UUID uuid = UUID.nameUUIDFromBytes(androidId
                        .getBytes("UTF-8"));

                String sUUID = uuid.toString();

                sUUID = sUUID.replace("-", "");

                deviceId = sUUID;

            } catch (Exception ex) {
            }
        }

        // A missing metadata entry becomes "", so later uses of channel never see null.
        channel = AppInfo.getMetaDataValue(this, "UMENG_CHANNEL");

        if (channel == null) {
            channel = "";
        }

        // Runs only if setRemoteConfigs has not supplied configs already. A missing cache, bad
        // JSON or absent "configs" member leaves remoteConfigs null, so getConfig returns
        // defaults.
        if (remoteConfigs == null) {
            final SharedPreferences preferences = getSharedPreferences("_appconfigs", Context.MODE_PRIVATE);
            if (preferences != null) {
                String cachedArrayJson = preferences.getString("_appconfigs_key", null);
                if (!TextUtils.isEmpty(cachedArrayJson)) {
                    try {
                        final JSONObject jsonObject = new JSONObject(cachedArrayJson);
                        remoteConfigs = jsonObject.optJSONObject("configs");
                    } catch (Exception ex) {

                    }
                }

            }

        }


        appRater = new AppRater(this);

        final SharedPreferences raterPreferences = PreferenceManager
                .getDefaultSharedPreferences(appRater.context);
        // Rating state lives in default shared preferences and is tied to the version code being
        // tracked.
        final int currentVersionCode = AppInfo.getVersionCode(appRater.context);
        int trackingVersionCode = raterPreferences.getInt(
                "APPRATER_KEY_TRACKING_VERSION_CODE", 0);

        // first launch: remember the version being tracked
        if (trackingVersionCode == 0) {
            SharedPreferences.Editor editor = raterPreferences.edit();
            editor.putInt("APPRATER_KEY_TRACKING_VERSION_CODE", currentVersionCode);
            editor.commit();
            trackingVersionCode = currentVersionCode;
        }

        // Same version: the first-use date is written only once and the use count rises by one per
        // process start. On a first install the tracked code is stored just above, then this
        // branch takes the count from 0 to 1.
        if (trackingVersionCode == currentVersionCode) {
            final long firstUseDate = raterPreferences.getLong(
                    "APPRATER_KEY_FIRST_USE_DATE", 0L);
            SharedPreferences.Editor editor = raterPreferences.edit();
            if (firstUseDate == 0L) {
                editor.putLong("APPRATER_KEY_FIRST_USE_DATE", new Date().getTime());
            }
            editor.putInt("APPRATER_KEY_USE_COUNT",
                    raterPreferences.getInt("APPRATER_KEY_USE_COUNT", 0) + 1);
            editor.commit();
        } else {
            // A new version becomes the tracked one and resets the rating counters.
            SharedPreferences.Editor editor = raterPreferences.edit();
            editor.putInt("APPRATER_KEY_TRACKING_VERSION_CODE", currentVersionCode);
            editor.putLong("APPRATER_KEY_FIRST_USE_DATE", new Date().getTime());
            editor.putInt("APPRATER_KEY_USE_COUNT", 1);
            editor.putInt("APPRATER_KEY_SIGNIFICANT_EVENT_COUNT", 0);
            editor.putBoolean("APPRATER_KEY_RATED_CURRENT_VERSION", false);
            editor.putBoolean("APPRATER_KEY_RATE_DECLINED", false);
            editor.putLong("KEY_REMINDER_REQUEST_DATE", 0L);
            editor.commit();
        }

        // Storage is created before the listener starts, because RefreshHandler calls
        // storage.refresh.
        tracker = new AppTracker();

        storage = new AppStorage(this);

        // init connectivity listener
        mConnectivityHandler = new RefreshHandler(this);

        // The listener starts listening before the handler goes into its handlers map with the
        // value 1; onTerminate removes that same entry.
        mConnectivityListener = new NetworkConnectivityListener();
        mConnectivityListener.startListening(this);

        mConnectivityListener.handlers
                .put(mConnectivityHandler, 1);
    }

    /**
     * Starts SystemMessageService with the metadata path as its URL, a title formatted with the
     * app name, a content string and the launcher icon.
     */
    public final void showUpdateNotification() {
        if (!StringUtils.isEmpty(getMetadataPath())) {
            Intent intent = new Intent(this, SystemMessageService.class);
            Bundle bundle = new Bundle();
            String msg = String.format(
                    getResources().getString(R.string.kit_update_avalaible),
                    getAppName());
            bundle.putString(SystemMessageService.EXTRA_URL, getMetadataPath());
            bundle.putString(SystemMessageService.EXTRA_TITLE, msg);
            bundle.putString(SystemMessageService.EXTRA_CONTENT,
                    getString(R.string.kit_click_to_view));
            bundle.putInt(SystemMessageService.EXTRA_ICON,
                    com.calvinor.android.atrain.R.drawable.launcher_icon);
            intent.putExtras(bundle);
            startService(intent);
        }
    }


    /**
     * Replaces the configs read by getConfig; this does not write the new value back to the cached
     * preferences.
     */
    public final void setRemoteConfigs(JSONObject remoteConfigs) {
        this.remoteConfigs = remoteConfigs;
    }
}
