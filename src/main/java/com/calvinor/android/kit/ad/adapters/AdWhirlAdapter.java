/*
 * Base class for every ad network adapter, and the factory that builds them. createAdapter maps
 * the ration's type to a subclass, calls its requestAd, and then arms a timeout on a per-adapter
 * Handler. Subclasses answer through the layout's acceptAdapter, onAdSuccess and onAdFailure, and
 * they set adReceived. The layout is held only through a weak reference, so each path first checks
 * that the layout and its activity still exist. If no ad has arrived when the timeout fires, the
 * adapter is cancelled and the layout is told of the failure. This is skipped when the adapter has
 * been replaced or the layout already shows content.
 */
package com.calvinor.android.kit.ad.adapters;

import android.app.Activity;
import android.os.Handler;

import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.obj.Ration;
import com.calvinor.android.kit.ad.util.AdWhirlUtil;

import java.lang.ref.WeakReference;

public abstract class AdWhirlAdapter {
    /**
     * Held weakly so that the adapter does not keep the layout or its activity alive.
     */
    protected final WeakReference<AdWhirlLayout> layoutRef;
	
	protected Ration ration;

	/**
	 * Subclasses set this once an ad or an answer arrives. The timeout does nothing when it is
	 * true.
	 */
	protected boolean adReceived;

    protected boolean presenting;

	/**
	 * Created together with the adapter on the constructing thread, so that thread needs a Looper.
	 * The timeout runnable sets this to null once it has run through.
	 */
	private Handler handler = new Handler();
	
	protected String activityName;

	public final boolean isPresenting() {
        return presenting;
    }

    public final void setPresenting(boolean presenting) {
        this.presenting = presenting;
        
        AdWhirlLayout layout = layoutRef.get();
        if (layout != null) {
            layout.onPresentingChanged();
        }
    }

    public AdWhirlAdapter(AdWhirlLayout layout, Ration ration) {
		this.layoutRef = new WeakReference<AdWhirlLayout>(layout);
		this.ration = ration;
		
		// layout must be non-null here. The activity name is used only by logPrefix.
		Activity activity = layout.activityReference.get();
        if (null != activity) {
            activityName = AdWhirlUtil.getActivityName(activity);
        } else {
            activityName = "Unknown activity";
        }
	}
	
	protected final String logPrefix() {
        return "[" + activityName + "] ";
    }

    public final boolean isAdReceived() {
		return adReceived;
	}
	
	public void destroy() {}
	
	public abstract void requestAd();

	public abstract void cancel();
	
	Runnable timeoutRunnable = new Runnable() {
		public void run() {
			if (!adReceived) {
				AdWhirlLayout layout = layoutRef.get();
				
				if (layout == null) return;
				
				Activity activity = layout.activityReference.get();
				
				if (activity == null) {
                    return;
				} 
				
				// The timeout acts only if this adapter is still the layout's current one and the
				// layout is active. Otherwise it falls through to clearing the handler.
				if (layout.getCurrentAdapter() == AdWhirlAdapter.this && layout.active) {
					int height = layout.getHeight();
					
					// A layout at least 25 pixels tall already holds an ad, so the timeout is
					// ignored. This return also leaves the handler in place.
					if (height >= 25) { //height is larger than 25 pix
						if (ration != null) {
	                        String msg = logPrefix() + AdWhirlUtil.typeName(ration.type) + " timeout, but have layout, so ignore. height: " + height;
						}

						return;
					}
				    
				    if (ration != null) {
				        String msg = logPrefix() + AdWhirlUtil.typeName(ration.type) + " timeout";
				    }
					
					try {
					    cancel();
					} catch (Exception e) {}
					
					layout.onAdFailure();
					
				} 

				// Removes any second pending post of the runnable, then drops the handler. Because
				// the handler is now null, createAdapter will not arm a timeout with it.
				handler.removeCallbacks(timeoutRunnable);
				handler = null;
				
			}
		}
	};

    private static AdWhirlAdapter instantiateAdapter(AdWhirlLayout layout, Ration ration) {
        AdWhirlAdapter adapter = null;
        
        try {
            // Types 1, 3, 7 and 13 map to network adapters, and 101, 102 and 103 map to the
            // custom, generic and event adapters. Any other type yields null.
            switch (ration.type) {
                case 3: {
                    adapter = new MadHouseAdapter(layout, ration);
                    break;
                }  
                case 7: {
                    adapter = new BaiduAdapter(layout, ration);
                    break;
                }
                case 1: {
                    adapter = new AdMobAdapter(layout, ration);
                    break;
                }
                case 13: {
                    adapter = new InMobiAdapter(layout, ration);
                    break;
                }
                
                case 101: {
                    adapter = new CustomAdapter(layout, ration);
                    break;
                }
                case 102: {
                    adapter = new GenericAdapter(layout, ration);
                    break;
                }
                case 103: {
                    adapter = new EventAdapter(layout, ration);
                    break;
                }
                
                default: {
                    adapter = logUnsupported(ration);
                    break;
                }
            }
        } catch (Throwable t) {
            // Any Throwable from a constructor also becomes null. One example is a null layout
            // dereferenced in the base constructor.
            adapter = logUnsupported(ration);
        }
        
        return adapter;
    }

    private static AdWhirlAdapter logUnsupported(Ration ration) {
        String msg = "Unsupported ration type: " + ration.type;
        
        return null;
    }

	public static AdWhirlAdapter createAdapter(AdWhirlLayout layout, Ration ration) throws Throwable {
		AdWhirlAdapter adapter = instantiateAdapter(layout, ration);
		
		// A null from the factory is turned into an exception for the caller.
		if (adapter == null) {
			throw new Exception("Invalid adapter");
		}
		
		// requestAd runs before the timeout is armed. Adapters that answer synchronously therefore
		// already have adReceived set when the timeout fires.
		adapter.requestAd();
		
		AdWhirlLayout adwhirlLayoutReference = adapter.layoutRef.get();
		
		if (null != adwhirlLayoutReference) {
	        try {
	            long timeoutMs = adwhirlLayoutReference.adWhirlManager.getExtra().adTimeout;
	            
	            // A timeout below 5000 ms disables it. For example, an adTimeout of 3000 becomes 0
	            // and nothing is posted, while 8000 posts the runnable 8 seconds out.
	            if (timeoutMs < 5*1000) {
	                timeoutMs = 0;
	            }
	            
	            if (null != adapter.handler && timeoutMs > 0) {
	                // Clears any earlier post of the same runnable so that only one timeout is
	                // pending.
	                adapter.handler.removeCallbacks(adapter.timeoutRunnable);
	                adapter.handler.postDelayed(adapter.timeoutRunnable, timeoutMs);
	            }
	        } catch (Exception e) {}
		}
		
		return adapter;
	}
	
}
