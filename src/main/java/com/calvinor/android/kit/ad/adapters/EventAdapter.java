/*
 * Calls a method on the app's interface object, chosen by the ration key, instead of showing an
 * ad. The slot is accepted at once, and only a failed call is reported back to the layout.
 */
package com.calvinor.android.kit.ad.adapters;

import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.obj.Ration;

import java.lang.reflect.Method;

public class EventAdapter extends AdWhirlAdapter {

    public EventAdapter(AdWhirlLayout layout, Ration ration) {
        super(layout, ration);
    }

    @Override
    public final void cancel() {
    }

    @Override
    public final void requestAd() {
        // Set at once because the answer is synchronous, so the later timeout finds the adapter
        // already answered.
        adReceived = true;
        
        AdWhirlLayout layout = layoutRef.get();
        if (layout == null) return;
        
        boolean succ = layout.acceptAdapter(this, true);
        if (!succ) return;
        
        boolean ok = false;
        
        // The do-while(false) lets each missing piece break straight out to the failure check.
        do {
            if (layout.adWhirlInterface == null) break;
            
            String method = ration.key;
            if (method == null) break;
            
            // the method name follows the "|;|" separator
            int pos = method.indexOf("|;|");
            if (pos < 0) break;
            
            // Skips the three-character separator. For a key "x|;|showOffers", pos is 1 and the
            // method name is "showOffers".
            String methodName = method.substring(pos + 3);
            
            Class<?> cls = layout.adWhirlInterface.getClass();
            try {
                // Only a public method with no parameters is found. Any lookup or invocation error
                // leaves ok false and reports failure.
                Method md = cls.getMethod(methodName);
                md.invoke(layout.adWhirlInterface);
                
                ok = true;
            } catch (Exception e) {
            }
            
        } while (false);
        
        if (!ok) {
            layout.onAdFailure();
        }
    }

}
