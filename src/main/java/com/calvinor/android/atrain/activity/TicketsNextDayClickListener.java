/*
 * Every click calls the tickets screen's nextDay; the clicked view is not inspected.
 */
package com.calvinor.android.atrain.activity;

import android.view.View;

final class TicketsNextDayClickListener implements View.OnClickListener {

    private final TicketsActivity activity;

    TicketsNextDayClickListener(TicketsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.nextDay();
    }

}
