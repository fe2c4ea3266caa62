/*
 * Lets the list's TrainsInfoAdapter open details for the tapped row; the activity's adapter must
 * be a TrainsInfoAdapter, or the cast throws ClassCastException.
 */
package com.calvinor.android.atrain.activity;

import android.view.View;
import android.widget.AdapterView;

import com.calvinor.android.atrain.adapter.TrainsInfoAdapter;

final class TrainsItemClickListener implements AdapterView.OnItemClickListener {

    private final TrainsActivity activity;

    TrainsItemClickListener(TrainsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((TrainsInfoAdapter) activity.adapter).openTrainDetails(position);
    }
}
