/*
 * Opens StationActivity for the tapped row, passing the row's text as the station extra.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

final class StationsItemClickListener implements AdapterView.OnItemClickListener {

    private final StationsActivity activity;

    StationsItemClickListener(StationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition reads the adapter's current, possibly filtered, rows, and the cast
        // requires each row to be a String.
        final String stationName = (String) parent.getItemAtPosition(position);
        final Intent intent = new Intent(activity, StationActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putString("station", stationName);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

}
