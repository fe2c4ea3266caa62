/*
 * Re-runs the train details screen's refresh on every button click, whatever view is passed in.
 */
package com.calvinor.android.atrain.activity;

import android.view.View;

final class TrainDetailsButtonClickListener implements View.OnClickListener {

    private final TrainDetailsActivity activity;

    TrainDetailsButtonClickListener(TrainDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.refresh();
    }

}
