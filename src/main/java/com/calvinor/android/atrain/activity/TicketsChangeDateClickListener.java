/*
 * Sends every click straight to the tickets screen's changeDate, ignoring which view fired it.
 */
package com.calvinor.android.atrain.activity;

import android.view.View;

final class TicketsChangeDateClickListener implements View.OnClickListener {

    private final TicketsActivity activity;

    TicketsChangeDateClickListener(TicketsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.changeDate();
    }

}
