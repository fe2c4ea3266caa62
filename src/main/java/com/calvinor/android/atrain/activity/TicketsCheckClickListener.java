/*
 * Refreshes the ticket query on click only when isDataReady reports true; otherwise the click is
 * silently dropped.
 */
package com.calvinor.android.atrain.activity;

import android.view.View;

final class TicketsCheckClickListener implements View.OnClickListener {

    private final TicketsActivity activity;

    TicketsCheckClickListener(TicketsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (activity.isDataReady()) {
            activity.refresh();
        }
    }

}
