/*
 * Base for one ad network's banner loader, tied to an AdWhirlLayout through a weak reference so
 * that an adapter never keeps the layout or its activity alive. Subclasses implement load and
 * clearListener, and they set loaded and presenting from their network callbacks. scheduleTimeout
 * arms timeoutTask; if loaded is still false when it fires, the task detaches the listener and
 * asks the layout for the next ad. setPresenting and reportClick feed state back to the layout and
 * to the application's tracker, and the create factory returns null for a non-null ration.
 */
package com.calvinor.android.kit.ad.adapter;

import android.app.Activity;
import android.os.Handler;

import com.calvinor.android.common.AbsApplication;
import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.model.AdConfig;
import com.calvinor.android.kit.ad.model.AdRation;
import com.calvinor.android.kit.ad.util.AdUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class AdAdapter {
    protected final WeakReference<AdWhirlLayout> layoutRef;
    protected AdRation ration;
    protected String activityName;
    protected boolean loaded;
    protected boolean presenting;
    /**
     * new Handler() binds to the looper of the thread that builds the adapter, so adapters must be
     * constructed on a thread that has a Looper, normally the main thread. Once timeoutTask sets
     * this field to null, scheduleTimeout does nothing.
     */
    Handler timeoutHandler = new Handler();

    // Moves on to the next ad when this adapter has not loaded in time.
    Runnable timeoutTask = new Runnable() {
        @Override
        public final void run() {
            if (!loaded) {
                AdWhirlLayout adWhirlLayout = layoutRef.get();
                if (adWhirlLayout != null) {
                    Activity activity = adWhirlLayout.activityRef.get();
                    if (activity != null) {
                        // Only the adapter that the layout is currently showing, while the layout
                        // is active, may move the rotation on. A stale adapter's timeout skips
                        // straight to the handler cleanup below.
                        if ((adWhirlLayout.getCurrentAdapter() == AdAdapter.this && adWhirlLayout.active)) {
                            int viewHeight = adWhirlLayout.getHeight();
                            // A layout at least 25 pixels tall is taken as already showing an ad.
                            // The timeout is then ignored, and the handler stays usable for a
                            // later scheduleTimeout.
                            if (viewHeight >= 25) {
                                if (ration != null) {
                                    new StringBuilder().append(logPrefix()).append(AdUtils.typeName(ration.type))
                                        .append(" timeout, but have layout, so ignore. height: ").append(viewHeight);
                                }
                                return;
                            } else {
                                if (ration != null) {
                                    new StringBuilder().append(logPrefix()).append(AdUtils.typeName(ration.type)).append(" timeout");
                                }
                            }
                            // The listener is cleared first so that a late load callback from this
                            // adapter cannot act after the rotation has moved on. Exceptions from
                            // the subclass are swallowed so that requestNextAd still runs.
                            try {
                                clearListener();
                            } catch (Exception ex) {                            
                            }
                            adWhirlLayout.requestNextAd();
                        }
                        // The handler is never recreated after being nulled, and scheduleTimeout
                        // keeps at most one post pending, so each adapter's timeout can call
                        // requestNextAd at most once.
                        timeoutHandler.removeCallbacks(timeoutTask);
                        timeoutHandler = null;
                    }
                }
            }
        }
    };

    public abstract void clearListener();
    
    public final boolean isPresenting() {
        return presenting;
    }

    public final void reportClick() {
        AdWhirlLayout adWhirlLayout = layoutRef.get();
        if (adWhirlLayout != null) {
            Activity activity = adWhirlLayout.activityRef.get();
            if (activity != null && ration != null) {
                // The cast assumes the application class extends AbsApplication; any other
                // Application type throws ClassCastException here.
                AbsApplication ctx = (AbsApplication) activity.getApplication();
                Map<String, String> clickParam = new HashMap<String, String>();
                // The event carries the numeric type as a decimal string plus its display name;
                // for example, type 1 gives type "1" and typeName "Admob".
                clickParam.put("type", "" + ration.type);
                clickParam.put("typeName", AdUtils.typeName(ration.type));
                ctx.getTracker().trackEventWithParams(activity, "ad_banner_clicked", clickParam);
            }
        }
    }

    public final void setPresenting(boolean isPresenting) {
        // The flag is set before the layout is notified, so onPresentingChanged reads the new
        // value through isPresenting.
        this.presenting = isPresenting;
        AdWhirlLayout adWhirlLayout = layoutRef.get();
        if (adWhirlLayout != null) {
            adWhirlLayout.onPresentingChanged();
        }
    }

    /**
     * The layout must be non-null because its activity reference is read here. If the activity has
     * already been cleared, logPrefix shows "Unknown activity".
     */
    public AdAdapter(AdWhirlLayout adWhirlLayout, AdRation adRation) {
        layoutRef = new WeakReference<AdWhirlLayout>(adWhirlLayout);
        this.ration = adRation;
        Activity activity = adWhirlLayout.activityRef.get();
        if (activity != null) {
            this.activityName = AdUtils.getActivityName(activity);
        } else {
            this.activityName = "Unknown activity";
        }
    }

    /**
     * For example, an activityName of ".MainActivity" gives "[.MainActivity] ".
     */
    protected final String logPrefix() {
        return new StringBuilder("[").append(activityName).append("] ").toString();
    }


    public final boolean isLoaded() {
        return loaded;
    }

    public abstract void load();

    /**
     * pause, resume and destroy are empty hooks here; subclasses that hold a view override them to
     * forward the activity lifecycle.
     */
    public void pause() {

    }

    public void resume() {

    }

    public void destroy() {

    }

    public final AdRation getRation() {
        return ration;
    }

    /**
     * Returns null: no ad network is built in. Callers must handle null.
     */
    public static AdAdapter create(AdWhirlLayout adWhirlLayout, AdRation adRation) {
        AdAdapter adAdapter;
        try {
            // Both branches call unsupportedRation, so a non-null ration always yields null
            // whatever its type.
            adAdapter = unsupportedRation(adRation);
        } catch (Throwable throwable) {
            adAdapter = unsupportedRation(adRation);
        }
        return adAdapter;
    }

    private static AdAdapter unsupportedRation(AdRation adRation) {
        new StringBuilder("Unsupported ration type: ").append(adRation.type);
        return null;
    }


    public final void scheduleTimeout() {
        AdWhirlLayout adWhirlLayout = layoutRef.get();
        if (adWhirlLayout == null) {
            return;
        }
        try {
            AdConfig config = adWhirlLayout.configManager.getConfig();
            // Worked example: a minTimeout of 3000 is below the 5000 floor and becomes 0, so no
            // timeout is armed, while 8000 posts timeoutTask to run 8000 ms later. Any earlier
            // pending post is removed first, so at most one timeout waits per adapter.
            long timeout = config.minTimeout;
            if (timeout < 5000L) {
                timeout = 0L; 
            }
            if (timeoutHandler != null && timeout > 0L) {
                timeoutHandler.removeCallbacks(timeoutTask);
                timeoutHandler.postDelayed(timeoutTask, timeout);
            }
        } catch (Exception exception) {
        }
    }
}
