/*
 * Holds the settings of an app-rating prompt: an enabled flag that defaults to false, the
 * application given to the constructor, and public thresholds that callers may change for uses,
 * days and significant events before a prompt, plus a reminder interval.
 */
package com.calvinor.android.common.util;

import android.app.Application;

@SuppressWarnings( {
        "deprecation" })
public final class AppRater {
    private final String firstUseDateKey = "APPRATER_KEY_FIRST_USE_DATE";
    private final String trackingVersionCodeKey = "APPRATER_KEY_TRACKING_VERSION_CODE";
    private final String useCountKey = "APPRATER_KEY_USE_COUNT";
    private final String significantEventCountKey = "APPRATER_KEY_SIGNIFICANT_EVENT_COUNT";
    private final String ratedCurrentVersionKey = "APPRATER_KEY_RATED_CURRENT_VERSION";
    private final String rateDeclinedKey = "APPRATER_KEY_RATE_DECLINED";
    private final String reminderRequestDateKey = "KEY_REMINDER_REQUEST_DATE";

    public boolean enabled = false;

    public AppRater(Application application) {
        this.application = application;
    }

    public Application application;

    // Defaults are 20 uses, 20 days, 1 significant event and an interval of 5; this class fixes no
    // unit for them.
    public int usesUntilPrompt = 20;
    public int daysUntilPrompt = 20;
    public int significantEventsUntilPrompt = 1;
    public int remindInterval = 5;

}
