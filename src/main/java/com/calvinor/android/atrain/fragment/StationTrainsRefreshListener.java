/*
 * Handles taps on the reload pane by asking the owner fragment for a forced request, which skips
 * the cached check but still waits while a request is loading.
 */
package com.calvinor.android.atrain.fragment;

import android.view.View;

final class StationTrainsRefreshListener implements View.OnClickListener {

    private final StationTrainsFragment owner;

    @Override
    public final void onClick(View view) {
        owner.requestData(true);
    }

    StationTrainsRefreshListener(StationTrainsFragment owner) {
        this.owner = owner;
    }
}
