/*
 * Handles taps on the reload button in the loading pane by calling the owner's loadData, which
 * queues the query again when none is running.
 */
package com.calvinor.android.atrain.fragment;

import android.view.View;

final class TrainTimeRetryListener implements View.OnClickListener {

    private final TrainTimeResultFragment owner;

    @Override
    public final void onClick(View view) {
        owner.loadData();
    }

    TrainTimeRetryListener(TrainTimeResultFragment owner) {
        this.owner = owner;
    }
}
