/*
 * Shows a Baidu banner inside the layout. requestAd registers the app ids from the ration's keys
 * and creates an AdService with this object as the listener. It then pulls the service's ad view
 * out by reflection so the adapter can resize the view and later remove it. The SDK's switch and
 * show callbacks both lead to handleSuccess, and its failure callback leads to onAdFailed. A
 * firstLoad flag lets only the first of these callbacks notify the layout. cancel removes the view
 * from the layout and forgets it.
 */
package com.calvinor.android.kit.ad.adapters;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdService;
import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.obj.Ration;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class BaiduAdapter extends AdWhirlAdapter implements AdViewListener {
    boolean firstLoad = true;
    
    private AdView adView;

    public BaiduAdapter(AdWhirlLayout layout, Ration ration) {
        super(layout, ration);
    }

    @Override
    public final void cancel() {
        AdWhirlLayout layout = layoutRef.get();
        if (layout != null) {
            String msg = logPrefix() + "@Baidu CLEAR listener, remove adView";
            
            if (adView != null) {
                try { layout.removeView(adView); } catch (Exception e) {}
            }
        }
        
        // The view reference is cleared even when the layout is gone, so later success callbacks
        // skip all view work.
        adView = null;
    }

    @Override
    public final void requestAd() {
        AdWhirlLayout layout = layoutRef.get();
        if (layout == null) return;
        
        Activity activity = layout.activityReference.get();
        if (activity == null) return;
        
        String msg = logPrefix() + "@Baidu...";
        
        // key carries the app id and key2 the secret; both are handed to the SDK before the
        // service is created.
        AdView.setAppSid(activity, ration.key);
        AdView.setAppSec(activity, ration.key2);
        
        // The view starts at zero height. handleSuccess widens it to fill the parent's width and
        // wrap its content once an ad shows.
        RelativeLayout.LayoutParams adLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, 0);
        adLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        AdService adService = new AdService(activity, layout, adLp, BaiduAdapter.this);
        
        try {
            // the SDK keeps its ad view in a private field
			Field field = adService.getClass().getDeclaredField("a");
			field.setAccessible(true);
			adView = (AdView) field.get(adService);
			
            // A missing view is treated like an SDK failure. On the first load this cancels the
            // adapter and reports failure.
            if (adView == null) {
                BaiduAdapter.this.onAdFailed("");
            }
        } catch (Exception e) {
            BaiduAdapter.this.onAdFailed("");
        }
    }

    @Override
    public void onAdReady(AdView adView) {
    }

    private void handleSuccess() {
        String logPx = logPrefix();
        String msg2 = logPx + "Baidu Success";
        
        adReceived = true;
        
        AdWhirlLayout layout = layoutRef.get();
        if (layout == null) return;
        
        boolean succ = layout.acceptAdapter(this, firstLoad);
        
        if (succ && firstLoad) {
            if (adView != null) {
                // Assumes the view sits in a RelativeLayout parent, so its layout params can be
                // cast.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                lp.width = RelativeLayout.LayoutParams.FILL_PARENT;
                lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                
                adView.setLayoutParams(lp);
                
                adView.bringToFront();
                // The view is raised above its siblings and handed to the layout through the
                // layout's handler. onAdSuccess below is called even when there is no view to
                // show.
                layout.handler.post(new AdWhirlLayout.ActiveTempAdRunnable2(layout, adView));
            }
            
            layout.onAdSuccess();
        }
        
        firstLoad = false;
    }

    @Override
    public void onAdSwitch() {
        // A switch to a new ad takes the same path as the first show. Only the first of these
        // calls after the load notifies the layout.
        handleSuccess();
    }

    @Override
    public void onAdShow(JSONObject info) {
        handleSuccess();
    }

    @Override
    public void onAdClick(JSONObject info) {
    }

    @Override
    public void onAdFailed(String reason) {
        String logPx = logPrefix();
        String msg = logPx + "Baidu Fail";
        
        AdWhirlLayout layout = layoutRef.get();
        if (layout == null) return;
        
        if (firstLoad) {
            msg = logPx + "@Baidu remove listener";
            
            // On the first failure the view is removed before the layout moves on. Later failures
            // only clear firstLoad.
            cancel();
            
            layout.onAdFailure();
        }
        
        firstLoad = false;
    }

    @Override
    public void onVideoClickAd() {

    }

    @Override
    public void onVideoClickClose() {

    }

    @Override
    public void onVideoClickReplay() {

    }

    @Override
    public void onVideoError() {

    }

    @Override
    public void onVideoFinish() {

    }

    @Override
    public void onVideoStart() {

    }
}
