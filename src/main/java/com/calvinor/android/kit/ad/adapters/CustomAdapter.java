/*
 * Builds a house ad from data that the layout fetches for this ration, and pushes it into the
 * layout as a view. requestAd schedules FetchCustomRunnable on the layout's scheduler. That
 * runnable stores the fetched ad in layout.custom and then either rolls the layout over to the
 * next ration or posts DisplayCustomRunnable to the layout's handler, which calls showAd. showAd
 * lays out one of two forms, chosen by layout.custom.type: an image banner, or an icon with text.
 * Both forms sit on a blended background with a hidden highlight frame and open the ad's link when
 * tapped. Any other type, or an image ad with no image, rolls over instead of reporting success.
 */
package com.calvinor.android.kit.ad.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvinor.android.common.utils.IOUtils;
import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.obj.Ration;
import com.calvinor.android.kit.ad.util.AdWhirlUtil;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class CustomAdapter extends AdWhirlAdapter {
    public CustomAdapter(AdWhirlLayout layout, Ration ration) {
        super(layout, ration);
    }

    /**
     * There is nothing to stop, because this adapter holds no SDK view or listener.
     */
    @Override
    public final void cancel() {}
    
	/**
	 * Runs showAd through the layout's handler, so the views are built on that handler's thread
	 * rather than on the scheduler's thread.
	 */
	private static class DisplayCustomRunnable implements Runnable {
		private CustomAdapter adapter;

		public DisplayCustomRunnable(CustomAdapter adapter) {
			this.adapter = adapter;
		}

		public void run() {
			adapter.showAd();
		}
	}
	
	/**
	 * The fetch step runs on the scheduler. It writes the shared layout.custom field, which showAd
	 * reads afterwards.
	 */
	private static class FetchCustomRunnable implements Runnable {
		private CustomAdapter adapter;

		public FetchCustomRunnable(CustomAdapter adapter) {
			this.adapter = adapter;
		}

		public void run() {
			AdWhirlLayout layout = adapter.layoutRef.get();
			if (layout == null) return;
			
			layout.custom = layout.adWhirlManager.getCustom(adapter.ration.id);
			if (layout.custom == null) {
				// When there is no ad for this ration, the layout moves on to the next one and
				// showAd never runs.
				layout.rollover();
			} else {
				layout.handler.post(new DisplayCustomRunnable(adapter));
			}
		}
	}
	
	@Override
	public final void requestAd() {
	    AdWhirlLayout layout = layoutRef.get();
	    if (layout == null) return;
	    
	    String msg = logPrefix() + "@Custom...";
	    
		// The delay is zero, so the fetch runs as soon as the scheduler allows. requestAd returns
		// at once, before any ad exists.
		layout.scheduler.schedule(new FetchCustomRunnable(this), 0, TimeUnit.SECONDS);
	}
	
	public final void showAd() {
	    // Set before any check so that the timeout never fires for this adapter, even if it later
	    // rolls over.
	    adReceived = true;
	    
	    AdWhirlLayout layout = layoutRef.get();
        if (layout == null) return;
        
        // Always passed true as the first load. If the layout refuses the adapter, nothing is
        // drawn.
        boolean succ = layout.acceptAdapter(this, true);
        if (!succ) return;
	    
        Activity activity = layout.activityReference.get();
        if (activity == null) return;
        
        RelativeLayout.LayoutParams lp;
		
		// The screen density scales each base size below, starting from the 320 by 50 banner.
		double d = AdWhirlUtil.getDensity(activity);
		
        final int adWhirlSDKWidth = 320;

        final int adWhirlSDKHeight = 50;
        
        // Base height for the icon in the text form. The icon's width there uses the scaled banner
        // height instead.
        final int adWhirlApplyATmpWidthOriSize = 40;
        
        final Double scaledAdWhirlApplyATmpWidth = AdWhirlUtil.convertToScreenPixels(adWhirlApplyATmpWidthOriSize, d);
        
        final int padding = 4;
        final int gap = 6;
        
        Double scaledAdWhirlSDKWidth = AdWhirlUtil.convertToScreenPixels(adWhirlSDKWidth, d);
        Double scaledAdWhirlSDKHeight = AdWhirlUtil.convertToScreenPixels(adWhirlSDKHeight, d);
        
        Double paddingPx = AdWhirlUtil.convertToScreenPixels(padding, d);
        
        // The corner radius and stroke width are applied as raw pixels, not scaled by density.
        final int cornerR = 2;
        final int strokerWidth = 2;
        
        float adapterDarkAreaCornerR = cornerR;

        Double gapPx = AdWhirlUtil.convertToScreenPixels(gap, d);
        
        RelativeLayout adContainer;
        ImageView adContainerHighlightFrame;
        ShapeDrawable hightLightFrameDraw;
        
        // Type 1 is an image-only banner and type 2 is an icon with text; any other type rolls
        // over.
        switch (layout.custom.type) {
		    case 1: { // image-only ad
        		if (layout.custom.image != null) {
        		    
        		    // The container is full width and one scaled banner height tall, and it is
        		    // filled with the layout's background colour.
        		    adContainer = new RelativeLayout(activity);
        		    adContainer.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT, scaledAdWhirlSDKHeight.intValue()));
        			adContainer.setBackgroundColor(Color.rgb(
                            layout.extra.bgRed, layout.extra.bgGreen, layout.extra.bgBlue));
        			
        			ImageView adBlendContainer = new ImageView(activity);
        			
        			adContainer.addView(adBlendContainer, new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT, scaledAdWhirlSDKHeight.intValue()));
        			// The bundled blend image is stretched over the whole container. The drawable
        			// decodes the stream in its constructor, so the stream can be closed right
        			// after.
        			InputStream blendStream = getClass().getResourceAsStream(
                            "/com/calvinor/android/kit/ad/assets/ad_blend.png");
        			BitmapDrawable blendDrawable = new BitmapDrawable(blendStream);
        			IOUtils.closeQuietly(blendStream);
        			adBlendContainer.setImageDrawable(blendDrawable);
        			adBlendContainer.setScaleType(ImageView.ScaleType.FIT_XY);
        			
        			float[] outerR1 = new float[] { adapterDarkAreaCornerR, adapterDarkAreaCornerR,
                            adapterDarkAreaCornerR, adapterDarkAreaCornerR, adapterDarkAreaCornerR,
                            adapterDarkAreaCornerR, adapterDarkAreaCornerR, adapterDarkAreaCornerR };
                    // With no inset rectangle the inner radii are ignored, and the stroke paint
                    // draws only the rounded outline.
                    RoundRectShape rr1 = new RoundRectShape(outerR1, null, outerR1);
                    hightLightFrameDraw = new ShapeDrawable(rr1);
        			hightLightFrameDraw.setIntrinsicWidth(scaledAdWhirlSDKWidth.intValue());
        			hightLightFrameDraw.setIntrinsicHeight(scaledAdWhirlSDKHeight.intValue());
        			hightLightFrameDraw.getPaint().setStyle(
                            Paint.Style.STROKE);
        			hightLightFrameDraw.getPaint().setColor(
                            Color.rgb(255, 165, 0));
        			hightLightFrameDraw.getPaint().setStrokeWidth(strokerWidth);
        			adContainerHighlightFrame = new ImageView(activity);
        			lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT, scaledAdWhirlSDKHeight.intValue());
        			adContainerHighlightFrame.setImageDrawable(hightLightFrameDraw);
        			adContainerHighlightFrame.setScaleType(ImageView.ScaleType.FIT_XY);
        			// Tagged "focus" so that a focus listener can find the frame with
        			// findViewWithTag. It starts hidden, and this form adds no focus listener.
        			adContainerHighlightFrame.setTag("focus");
        			adContainer.addView(adContainerHighlightFrame, lp);
        			adContainerHighlightFrame.setVisibility(View.GONE);
        			
        			RelativeLayout products = new RelativeLayout(activity);
        			final ImageView adContainerIcon = new ImageView(activity);
        			adContainerIcon.setImageDrawable(layout.custom.image);
        			adContainerIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        			// The ad image is sized to the scaled banner and centred inside its holder.
        			RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(
        			        scaledAdWhirlSDKWidth.intValue(), scaledAdWhirlSDKHeight.intValue());
                    iconLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        			
                    // The link is stored on the container as its tag and is read back when the
                    // container is clicked.
                    adContainer.setTag(layout.custom.link);
                    adContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String url = null;
                            
                            try {
                                url = (String) view.getTag();
                                
                                // A null, empty or non-string tag ends the click without doing
                                // anything.
                                if (TextUtils.isEmpty(url)) {
                                    return;
                                }
                                
                            } catch (Exception e) {
                                return;
                            }
                            
                            try {
                                AdWhirlLayout layout = layoutRef.get();
                                if (layout == null) return;
                                
                                Activity activity = layout.activityReference.get();
                                if (activity == null) return;
                                
                                // The link opens with ACTION_VIEW in a new task. A missing handler
                                // or a bad link is caught and logged.
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                try {
                                    String msg = "Could not handle click to " + url;
                                    Log.w("CustomAdapter", msg, e);
                                } catch (Exception e2) {
                                }
                            }
                        }
                    });
                    adContainer.setFocusable(true);
                    adContainer.setClickable(true);
                    
			        // The holder reuses the frame's full-width params, and the image is placed
			        // inside the holder.
			        adContainer.addView(products, lp);
                    products.addView(adContainerIcon, iconLp);
                    
        			// Pushing the container is what makes the ad visible. onAdSuccess follows
        			// after the switch.
        			layout.pushSubView(adContainer);
        		} else {
        			// An image ad with no image counts as no ad, so the layout rolls over and
        			// onAdSuccess is skipped.
        			layout.rollover();
        			return;
        		}
        		
        		break;
		    }
    		case 2: { // icon and text ad
    		    
                adContainer = new RelativeLayout(activity);
                adContainer.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT, scaledAdWhirlSDKHeight.intValue()));
                adContainer.setBackgroundColor(Color.rgb(
                        layout.extra.bgRed, layout.extra.bgGreen, layout.extra.bgBlue));
                
                ImageView adBlendContainer = new ImageView(activity);
                adContainer.addView(adBlendContainer, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT, scaledAdWhirlSDKHeight.intValue()));
                InputStream bs = getClass().getResourceAsStream("/com/calvinor/android/kit/ad/assets/ad_blend.png");
                BitmapDrawable bb = new BitmapDrawable(bs);
                IOUtils.closeQuietly(bs);
                adBlendContainer.setImageDrawable(bb);
                adBlendContainer.setScaleType(ImageView.ScaleType.FIT_XY);
                
                float[] outerR2 = new float[] { adapterDarkAreaCornerR, adapterDarkAreaCornerR, adapterDarkAreaCornerR,
                        adapterDarkAreaCornerR, adapterDarkAreaCornerR, adapterDarkAreaCornerR, adapterDarkAreaCornerR,
                        adapterDarkAreaCornerR };
                RoundRectShape rr2 = new RoundRectShape(outerR2, null, outerR2);
                hightLightFrameDraw = new ShapeDrawable(rr2);
                hightLightFrameDraw.setIntrinsicWidth(scaledAdWhirlSDKWidth.intValue());
                hightLightFrameDraw.setIntrinsicHeight(scaledAdWhirlSDKHeight.intValue());
                hightLightFrameDraw.getPaint().setStyle(Paint.Style.STROKE);
                hightLightFrameDraw.getPaint().setColor(Color.rgb(255, 165, 0));
                hightLightFrameDraw.getPaint().setStrokeWidth(strokerWidth);
                adContainerHighlightFrame = new ImageView(activity);
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                        scaledAdWhirlSDKHeight.intValue());
                adContainerHighlightFrame.setImageDrawable(hightLightFrameDraw);
                adContainerHighlightFrame.setScaleType(ImageView.ScaleType.FIT_XY);
                adContainerHighlightFrame.setTag("focus");
                adContainer.addView(adContainerHighlightFrame, lp);
                adContainerHighlightFrame.setVisibility(View.GONE);
                
                final ImageView adContainerIcon = new ImageView(activity);
                // Without an image, a bundled default icon is chosen by the clock.
                if (layout.custom.image == null) {
                    // no icon: pick one of the bundled default images
                    int idx = (int)(System.currentTimeMillis() % 4);
                    
					// idx is the current time modulo 4. For a time of 1234567 ms, idx is 3, so no
					// branch matches and ad_default_4 is used. That image is also the fallback
					// when any of the first three resources is missing.
					InputStream inputStream = null;
					if (0 == idx) {
						inputStream = getClass().getResourceAsStream("/com/calvinor/android/kit/ad/assets/ad_default_1.png");
					} else if (1 == idx) {
						inputStream = getClass().getResourceAsStream("/com/calvinor/android/kit/ad/assets/ad_default_2.png");
					} else if (2 == idx) {
						inputStream = getClass().getResourceAsStream("/com/calvinor/android/kit/ad/assets/ad_default_3.png");
					}
					if (inputStream == null) {
						inputStream = getClass().getResourceAsStream("/com/calvinor/android/kit/ad/assets/ad_default_4.png");
					}
					
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(inputStream);
                    IOUtils.closeQuietly(inputStream);
                    adContainerIcon.setImageDrawable(bitmapDrawable);
                } else {
                    adContainerIcon.setImageDrawable(layout.custom.image);
                }
                
                // A fixed id lets the text be placed RIGHT_OF the icon.
                adContainerIcon.setId(10);
                adContainerIcon.setPadding(paddingPx.intValue(), 0, gapPx.intValue(), 0);
                adContainerIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                // The width is the scaled banner height and the height is the scaled 40 base. The
                // icon is centred vertically at the container's left edge.
                lp = new RelativeLayout.LayoutParams(scaledAdWhirlSDKHeight.intValue(), scaledAdWhirlApplyATmpWidth.intValue());
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                adContainer.addView(adContainerIcon, lp);
                
                TextView adContainerText = new TextView(activity);
                adContainerText.setLineSpacing(3f, 1f);
                // The text is bold, 14sp and in the layout's foreground colour. It sits right of
                // the icon and is vertically centred within the banner height.
                adContainerText.setText(layout.custom.description);
                adContainerText.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                adContainerText.setTextColor(Color.rgb(layout.extra.fgRed, layout.extra.fgGreen, layout.extra.fgBlue));

                adContainerText.setTextSize(14);
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, scaledAdWhirlSDKHeight.intValue());
                lp.addRule(RelativeLayout.RIGHT_OF, adContainerIcon.getId());
                adContainerText.setPadding(0, 0, paddingPx.intValue(), 0);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                adContainerText.setGravity(Gravity.CENTER_VERTICAL);
                adContainer.addView(adContainerText, lp);

                adContainer.setTag(layout.custom.link);
                // Shows the orange frame while the container has focus and hides it otherwise.
                adContainer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                    	if (v == null) return;
                    	
                        View focusView = v.findViewWithTag("focus");
                        if (focusView != null) {
                            if (hasFocus) {
                                focusView.setVisibility(View.VISIBLE);
                            } else {
                                focusView.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                // Handles the link from the tag the same way as the image form does.
                adContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String urlStr = null;
                        
                        try {
                            urlStr = (String) view.getTag();
                            if (TextUtils.isEmpty(urlStr)) {
                                return;
                            }
                        } catch (Exception e) {
                            return;
                        }
                        
                        try {
                            AdWhirlLayout layout = layoutRef.get();
                            if (layout == null) return;
                            
                            Activity activity = layout.activityReference.get();
                            if (activity == null) return;
                            
                            if (!urlStr.toLowerCase().startsWith("http")) {
                                
                            }
                            
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                            
                        } catch (Exception e) {
                            try {
                                String msg = "Could not handle click to " + urlStr;
                                Log.w("CustomAdapter", msg, e);
                            } catch (Exception e2) {
                            }
                        }
                    }
                });
                adContainer.setFocusable(true);
                adContainer.setClickable(true);
                
                layout.pushSubView(adContainer);
            
    			break;
    		}
    		
    		default: {
    			layout.rollover();
    	        return;
    		}
        }
		
        // Reached only after one of the two forms has pushed its view.
        layout.onAdSuccess();
	}
}
