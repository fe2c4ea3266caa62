/*
 * Swaps the texts of the owner fragment's from and to fields when the swap icon is tapped, and
 * plays a rotate animation on the icon. Suggestions are held off during the swap by a high
 * threshold. The owner's thresholdRunnable then runs one second later through the owner's handler.
 */
package com.calvinor.android.atrain.fragment;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.calvinor.android.atrain.R;

final class FormFromToSwapListener implements View.OnClickListener {
    private final ImageView swapIcon;
    private final FormFromToFragment owner;

    @Override
    public final void onClick(View view) {
        if(owner.activity != null) {
            swapIcon.startAnimation(AnimationUtils.loadAnimation(owner.activity, R.anim.rotate));
            // Pending callbacks are removed first, so rapid repeated taps leave only one delayed
            // thresholdRunnable, scheduled from the last tap.
            owner.handler.removeCallbacks(owner.thresholdRunnable);
            // A threshold of 100 means suggestions need at least 100 typed characters, so setting
            // the swapped texts does not open a dropdown.
            owner.fromText.setThreshold(100);
            owner.toText.setThreshold(100);
            String fromValue = owner.fromText.getText().toString();
            String toValue = owner.toText.getText().toString();
            owner.fromText.setText(toValue);
            owner.toText.setText(fromValue);
            owner.handler.postDelayed(owner.thresholdRunnable, 1000L);
        }

    }

    FormFromToSwapListener(FormFromToFragment owner, ImageView swapIcon) {
        this.owner = owner;
        this.swapIcon = swapIcon;
    }
}
