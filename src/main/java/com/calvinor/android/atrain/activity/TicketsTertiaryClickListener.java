package com.calvinor.android.atrain.activity;

import android.view.View;

/**
 * This listener opens the date change for the ticket query.
 */
final class TicketsTertiaryClickListener implements View.OnClickListener {

    private final TicketsActivity activity;

    TicketsTertiaryClickListener(TicketsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.changeDate();
    }

}
