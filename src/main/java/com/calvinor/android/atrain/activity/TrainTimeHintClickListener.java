/*
 * Shows a short toast on each click with a fixed hint that only the current day's on-time or late
 * status can be queried.
 */
package com.calvinor.android.atrain.activity;

import android.view.View;
import android.widget.Toast;

final class TrainTimeHintClickListener implements View.OnClickListener {

    private final TrainTimeActivity activity;

    TrainTimeHintClickListener(TrainTimeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Toast.makeText(activity, "只能查当天的正晚点", Toast.LENGTH_SHORT).show();
    }

}
