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
        FormFromToFragment fragment = this.owner;
        ImageView icon = this.swapIcon;
        if(fragment.activity != null) {
            icon.startAnimation(AnimationUtils.loadAnimation(fragment.activity, R.anim.rotate));
            // Raising the threshold to 100 stops autocomplete dropdowns from popping up when the
            // swapped text is set. thresholdRunnable is posted one second later, and any pending
            // one is cancelled first.
            fragment.handler.removeCallbacks(fragment.thresholdRunnable);
            fragment.fromText.setThreshold(100);
            fragment.toText.setThreshold(100);
            String fromValue = fragment.fromText.getText().toString();
            String toValue = fragment.toText.getText().toString();
            fragment.fromText.setText(toValue);
            fragment.toText.setText(fromValue);
            fragment.handler.postDelayed(fragment.thresholdRunnable, 1000L);
        }

    }

    FormFromToSwapListener(FormFromToFragment owner, ImageView swapIcon) {
        this.owner = owner;
        this.swapIcon = swapIcon;
    }
}
