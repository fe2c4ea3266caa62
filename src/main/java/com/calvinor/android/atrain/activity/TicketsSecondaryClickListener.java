package com.calvinor.android.atrain.activity;

import android.view.View;

/**
 * This listener moves the ticket query to the next day.
 */
final class TicketsSecondaryClickListener implements View.OnClickListener {

    private final TicketsActivity activity;

    TicketsSecondaryClickListener(TicketsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.nextDay();
    }

}
