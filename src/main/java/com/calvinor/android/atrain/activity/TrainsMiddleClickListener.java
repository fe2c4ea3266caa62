/*
 * Opens MiddleStationsActivity carrying the current from station, to station and travel date as
 * the extras from, to and date; the values are passed untrimmed.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

final class TrainsMiddleClickListener implements View.OnClickListener {

    private final TrainsActivity activity;

    TrainsMiddleClickListener(TrainsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        final Intent intent = new Intent(activity, MiddleStationsActivity.class);
        final Bundle extras = new Bundle();
        extras.putString("from", activity.fromStation);
        extras.putString("to", activity.toStation);
        extras.putString("date", activity.travelDate);
        intent.putExtras(extras);
        activity.startActivity(intent);
    }

}
