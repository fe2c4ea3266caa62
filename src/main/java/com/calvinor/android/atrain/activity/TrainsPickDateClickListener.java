/*
 * Each click goes to pickTrainDate on the trains screen; the listener itself holds no date state.
 */
package com.calvinor.android.atrain.activity;

import android.view.View;

/**
 * Opens the train date picker.
 */
final class TrainsPickDateClickListener implements View.OnClickListener {

    private final TrainsActivity activity;

    TrainsPickDateClickListener(TrainsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.pickTrainDate();
    }

}
