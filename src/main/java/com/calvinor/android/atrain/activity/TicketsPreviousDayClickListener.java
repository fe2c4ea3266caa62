/*
 * Sends each click to the tickets screen's previousDay, which does the date change; the view
 * argument is ignored.
 */
package com.calvinor.android.atrain.activity;

import android.view.View;

/**
 * Moves the ticket query to the previous day.
 */
final class TicketsPreviousDayClickListener implements View.OnClickListener {

    private final TicketsActivity activity;

    TicketsPreviousDayClickListener(TicketsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.previousDay();
    }

}
