/*
 * Loads one Google Mobile Ads smart banner for a ration, using the ration's url as the ad unit id,
 * and reports the result to the owning AdWhirlLayout. The awaitingLoad flag lets only the first
 * load result count. The first success posts the view into the layout and resets the stored
 * failure counter, and the first failure asks the layout for the next ad. Both clear the flag, so
 * later refresh callbacks change nothing in the rotation. The lifecycle overrides forward to the
 * AdView, and clearListener lets the base timeout detach the callbacks.
 */
package com.calvinor.android.kit.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.model.AdRation;

public final class AdmobAdapter extends AdAdapter {
    AdView adView;
    /**
     * Stays true until the first onAdLoaded or onAdFailedToLoad that runs while the layout is
     * still reachable.
     */
    boolean awaitingLoad;
    
    public AdmobAdapter(AdWhirlLayout adWhirlLayout, AdRation adRation) {
        super(adWhirlLayout, adRation);
        awaitingLoad = true;
    }
    
    @Override
    public final void load() {
        AdWhirlLayout adWhirlLayout = layoutRef.get();
        if (adWhirlLayout != null) {
            Activity activity = adWhirlLayout.activityRef.get();
            if (activity != null) {
                new StringBuilder().append(logPrefix()).append("@Admob...");
                // Each load call creates a new AdView and stores it in the field, so the field
                // tracks the most recent view and its listener.
                AdView adView = new AdView(activity);
                adView.setAdUnitId(ration.url);
                adView.setAdSize(AdSize.SMART_BANNER);
                this.adView = adView;
                adView.setAdListener(new AdListener() {
                    
                    @Override
                    public final void onAdLeftApplication() {
                    }
                    
                    @Override
                    public final void onAdClosed() {
                        new StringBuilder().append(logPrefix()).append(" Admob onDismissScreen");
                        setPresenting(false);
                    }
                    
                    @Override
                    public final void onAdOpened() {
                        // Opening the ad screen counts as a click, and it is reported before the
                        // presenting state is raised.
                        reportClick();
                        new StringBuilder().append(logPrefix()).append(" Admob onPresentScreen");
                        setPresenting(true);
                    }
                    
                    @Override
                    public final void onAdLoaded() {
                        new StringBuilder().append(logPrefix()).append("Admob Success");
                        // loaded is set even when the layout is gone, which stops the base
                        // timeoutTask from advancing the rotation.
                        loaded = true;
                        AdWhirlLayout awl = layoutRef.get();
                        if (awl != null) {
                            // shouldShow receives the flag's value before it is cleared, and only
                            // the first success posts the view. Later successes skip this whole
                            // block.
                            if (awl.shouldShow(AdmobAdapter.this, awaitingLoad) && awaitingLoad
                                    && AdmobAdapter.this.adView != null) {
                                awl.handler.post(new AdWhirlLayout.AdViewTask(awl, AdmobAdapter.this.adView));
                                awl.updateLayout();
                                int type = ration.type;
                                Activity activity = awl.activityRef.get();
                                // Custom rations (type 101) do not reset the failure counter.
                                if (activity != null && type != 101) {
                                    // Writes 0 to "continue_fail" in the private "adwhirl_support"
                                    // preferences. apply writes to disk in the background, so the
                                    // UI thread does not block.
                                    SharedPreferences.Editor editor = activity.getSharedPreferences("adwhirl_support", Context.MODE_PRIVATE).edit();
                                    editor.putInt("continue_fail", 0);
                                    editor.apply();
                                }
                            }
                            awaitingLoad = false;
                        }
                    }
                    
                    @Override
                    public final void onAdFailedToLoad(int error) {
                        new StringBuilder().append(logPrefix()).append("Admob Fail");
                        if (AdmobAdapter.this.adView != null) {
                            // Detaching the listener on failure stops any further callbacks from
                            // this view.
                            AdmobAdapter.this.adView.setAdListener(null);
                        }
                        AdWhirlLayout awl = layoutRef.get();
                        if (awl != null) {
                            // Only a failure of the first load moves the layout to the next ad; a
                            // failure after a success is ignored.
                            if (awaitingLoad) {
                                awl.requestNextAd();
                            }
                            awaitingLoad = false;
                        }
                    }
                });
                adView.loadAd(new AdRequest.Builder().build());
            }
        }
    }
    
    @Override
    public final void destroy() {
        super.destroy();
        if (adView != null) {
            new StringBuilder().append(logPrefix()).append(" Admob willDestroy");
            // The listener is detached before destroy so that no callback runs on a destroyed
            // view, and SDK errors during teardown are swallowed.
            try {
                adView.setAdListener(null);
                adView.destroy();
            } catch (Exception exception) {
            }
        }
    }
    
    @Override
    public final void pause() {
        super.pause();
        if (adView != null) {
            new StringBuilder().append(logPrefix()).append(" Admob pause");
            adView.pause();
        }
    }
    
    @Override
    public final void resume() {
        super.resume();
        if (adView != null) {
            new StringBuilder().append(logPrefix()).append(" Admob resume");
            adView.resume();
        }
    }

    @Override
    public final void clearListener() {
        if (adView != null) {
            adView.setAdListener(null);
        }        
    }
}
