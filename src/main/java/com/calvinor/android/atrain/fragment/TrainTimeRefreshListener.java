/*
 * Handles taps on the refresh button by calling the owner's loadData, which queues a new query
 * only when none is running.
 */
package com.calvinor.android.atrain.fragment;

import android.view.View;

final class TrainTimeRefreshListener implements View.OnClickListener {
    private final TrainTimeResultFragment owner;

    @Override
    public final void onClick(View view) {
        owner.loadData();
    }

    TrainTimeRefreshListener(TrainTimeResultFragment owner) {
        this.owner = owner;
    }
}
