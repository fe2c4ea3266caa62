package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Opens the middle-station search for the current route and date. Unlike the middle-stations
 * screen, it passes these values untrimmed.
 */
final class TrainsMiddleClickListener implements View.OnClickListener {

    private final TrainsActivity activity;

    TrainsMiddleClickListener(TrainsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        final TrainsActivity a = activity;
        final Intent intent = new Intent(a, MiddleStationsActivity.class);
        final Bundle extras = new Bundle();
        extras.putString("from", a.fromStation);
        extras.putString("to", a.toStation);
        extras.putString("date", a.travelDate);
        intent.putExtras(extras);
        a.startActivity(intent);
    }

}
