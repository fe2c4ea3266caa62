/*
 * Hands the slot to the app through its interface's onGenericAd callback and reports success right
 * away.
 */
package com.calvinor.android.kit.ad.adapters;

import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.obj.Ration;

public class GenericAdapter extends AdWhirlAdapter {

    public GenericAdapter(AdWhirlLayout layout, Ration ration) {
        super(layout, ration);
    }

    @Override
    public final void cancel() {
    }

    @Override
    public final void requestAd() {
        adReceived = true;
        
        AdWhirlLayout layout = layoutRef.get();
        if (layout == null) return;
        
        boolean succ = layout.acceptAdapter(this, true);
        if (!succ) return;
        
        if (layout.adWhirlInterface != null) {
            layout.adWhirlInterface.onGenericAd();
        }
        
        // Success is reported even when no interface is set.
        layout.onAdSuccess();
    }

}
