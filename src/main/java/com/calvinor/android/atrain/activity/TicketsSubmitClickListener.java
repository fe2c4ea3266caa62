package com.calvinor.android.atrain.activity;

import android.view.View;

/**
 * Despite its name, this listener moves the ticket query to the previous day.
 */
final class TicketsSubmitClickListener implements View.OnClickListener {

    private final TicketsActivity activity;

    TicketsSubmitClickListener(TicketsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.previousDay();
    }

}
