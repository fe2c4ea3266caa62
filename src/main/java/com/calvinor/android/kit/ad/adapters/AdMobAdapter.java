/*
 * Shows a banner through the Google AdView SDK and reports back to the shared layout. requestAd
 * builds an AdView keyed by the ration, registers this object as its listener and loads a request
 * that carries location and keywords taken from the layout. The SDK then calls back. The first
 * success hands the view to the layout and reports success, and the first failure reports failure.
 * The firstLoad flag keeps later refresh callbacks from reporting again. cancel and destroy detach
 * the listener so that callbacks stop reaching this adapter.
 */
package com.calvinor.android.kit.ad.adapters;

import android.app.Activity;
import android.text.TextUtils;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.AdWhirlTargeting;
import com.calvinor.android.kit.ad.obj.Ration;

import java.util.Collections;
import java.util.HashSet;

public class AdMobAdapter extends AdWhirlAdapter implements AdListener { 
    /**
     * True until the first success or failure callback. Only that first callback posts the view or
     * notifies the layout of success or failure.
     */
    boolean firstLoad = true;
	
    AdView adView;

    public AdMobAdapter(AdWhirlLayout layout, Ration ration) {
		super(layout, ration);
	}

    @Override
    public final void cancel() {
        if (adView != null) {
            adView.setAdListener(null);
        }
    }
    
	@Override
	public final void destroy() {
		if (adView != null) {
		    String logPx = logPrefix();
            String msg = logPx + " Admob willDestroy";
		    try {
		        // The listener is cleared before teardown so that no callback arrives while the
		        // view is being destroyed. Any exception from the SDK here is swallowed.
		        adView.setAdListener(null);
		        adView.stopLoading();
		        adView.removeAllViews();
		        adView.destroy();
		    } catch (Exception e) {
		    }
		}
	}
	
	@Override
	public final void requestAd() {
	    AdWhirlLayout layout = layoutRef.get();
	    if (layout == null) return;
		
	    Activity activity = layout.activityReference.get();
	    if (activity == null) return;
	    
	    String logPx = logPrefix();
        String msg = logPx + "@Admob...";
        
        // A new AdView replaces any earlier one. The base class's timeout is armed only after this
        // method returns.
        adView = new AdView(activity, AdSize.BANNER, ration.key);
        adView.setAdListener(this);
        
        // Build the request with the targeting parameters
        AdRequest request = new AdRequest();
        
        if (layout.extra.locationOn == 1) {
            request.setLocation(layout.adWhirlManager.location);
		}

        String keywords = AdWhirlTargeting.getKeywords();
        if (!TextUtils.isEmpty(keywords)) {
            // The keywords are split on commas without trimming, and the set drops repeats. For
            // example, "a,b,a" gives {a, b}, while "a, b" gives "a" and " b".
            String[] words = keywords.split(",");
            HashSet<String> set = new HashSet<String>();
            Collections.addAll(set, words);
            request.setKeywords(set);
        }
        
        // Load the ad
        adView.loadAd(request);
	}
	
	@Override
    public void onReceiveAd(Ad ad) {
	    String logPx = logPrefix();
        String msg = logPx + "Admob Success";
	    
		// This is set before the layout check, so the pending timeout treats this adapter as
		// answered even if the layout is gone.
		adReceived = true;
		
		AdWhirlLayout layout = layoutRef.get();
		if (layout == null) return;
		
		if (!(ad instanceof AdView)) {
		    String msg2 = logPx + "Admob invalid AdView";
			return;
		}
		
		AdView adView = (AdView) ad;
		
		// acceptAdapter is told whether this is the first load. The view is posted only when the
		// layout accepts and this is that first load.
		boolean succ = layout.acceptAdapter(this, firstLoad);
        
        if (succ && firstLoad) {
            layout.handler.post(new AdWhirlLayout.ViewAdRunnable(layout, adView));
            layout.onAdSuccess();
		}
        
        firstLoad = false;
	}
    
	@Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
	    String logPx = logPrefix();
        String msg = logPx + "Admob Fail";
        
        // The view is detached first so that a failed view stops calling back, even when the
        // layout has already been collected.
        ad.setAdListener(null);
        
        AdWhirlLayout layout = layoutRef.get();
        if (layout == null) return;
        
        if (firstLoad) {
            layout.onAdFailure();
        }
        
        firstLoad = false;
	}
    
	@Override
    public void onDismissScreen(Ad ad) {
	    String logPx = logPrefix();
        String msg2 = logPx + " Admob onDismissScreen";
	    
		// Besides storing the flag, the base setter tells the layout that presenting changed.
		setPresenting(false);
	}

	@Override
    public void onLeaveApplication(Ad ad) {
	}

	@Override
    public void onPresentScreen(Ad ad) {
        String logPx = logPrefix();
        String msg2 = logPx + " Admob onPresentScreen";
        
		setPresenting(true);
	}

}
