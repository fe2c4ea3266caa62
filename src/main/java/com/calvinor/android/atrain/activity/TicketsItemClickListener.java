/*
 * Passes the tapped row position to the tickets screen's showTrainDetails; the row view and row id
 * are not used.
 */
package com.calvinor.android.atrain.activity;

import android.view.View;
import android.widget.AdapterView;

final class TicketsItemClickListener implements AdapterView.OnItemClickListener {

    private final TicketsActivity activity;

    TicketsItemClickListener(TicketsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.showTrainDetails(position);
    }

}
