/*
 * Handles a tap in a list that shows either candidate middle stations or trains, depending on
 * showingStationList. A station tap opens MiddleStationSolutionActivity with the from, to and date
 * strings and the tapped station's name, each trimmed; a train tap asks the TrainsInfoAdapter to
 * open that row's details.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.calvinor.android.atrain.adapter.MiddleStationAdapter;
import com.calvinor.android.atrain.adapter.TrainsInfoAdapter;

final class MiddleStationsItemClickListener implements AdapterView.OnItemClickListener {

    private final MiddleStationsActivity activity;

    MiddleStationsItemClickListener(MiddleStationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (activity.showingStationList) {
            // The adapter cast must match the flag: a station list needs a MiddleStationAdapter,
            // otherwise a ClassCastException follows.
            final String name = ((MiddleStationAdapter) activity.adapter).getItem(position).getName();
            final Intent intent = new Intent(activity, MiddleStationSolutionActivity.class);
            final Bundle bundle = new Bundle();
            bundle.putString("from", activity.fromStation.trim());
            bundle.putString("to", activity.toStation.trim());
            bundle.putString("date", activity.date.trim());
            bundle.putString("middle", name.trim());
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } else {
            ((TrainsInfoAdapter) activity.adapter).openTrainDetails(position);
        }
    }

}
