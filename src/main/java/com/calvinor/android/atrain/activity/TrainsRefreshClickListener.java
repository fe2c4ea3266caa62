package com.calvinor.android.atrain.activity;

import android.view.View;

/**
 * Despite its name, this listener opens the train date picker.
 */
final class TrainsRefreshClickListener implements View.OnClickListener {

    private final TrainsActivity activity;

    TrainsRefreshClickListener(TrainsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.pickTrainDate();
    }

}
