/*
 * Forwards a tapped station row to the details screen's onStationClicked, passing the list and
 * position; the row view and id are dropped.
 */
package com.calvinor.android.atrain.activity;

import android.view.View;
import android.widget.AdapterView;

final class TrainDetailsItemClickListener implements AdapterView.OnItemClickListener {

    private final TrainDetailsActivity activity;

    TrainDetailsItemClickListener(TrainDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.onStationClicked(parent, position);
    }

}
