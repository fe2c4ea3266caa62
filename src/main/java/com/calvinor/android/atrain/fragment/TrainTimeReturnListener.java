/*
 * Handles taps on the return button by calling setResultShown(false) on the hosting
 * TrainTimeActivity. The cast assumes that host, and a detached fragment, whose getActivity() is
 * null, does nothing.
 */
package com.calvinor.android.atrain.fragment;

import android.view.View;

import com.calvinor.android.atrain.activity.TrainTimeActivity;

final class TrainTimeReturnListener implements View.OnClickListener {
    private final TrainTimeResultFragment owner;

    @Override
    public final void onClick(View view) {
        TrainTimeActivity activity = (TrainTimeActivity) owner.getActivity();
        if(activity != null) {
            activity.setResultShown(false);
        }
    }

    TrainTimeReturnListener(TrainTimeResultFragment owner) {
        this.owner = owner;
    }
}
