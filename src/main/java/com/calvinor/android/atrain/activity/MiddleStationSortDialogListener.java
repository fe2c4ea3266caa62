/*
 * Handles a pick in the sort dialog for a two-leg middle-station result: the chosen index becomes
 * the activity's sortOption, and once both legs are loaded their item lists are sorted in place
 * with the shared sorter, the pager pages refreshed and a confirmation toast shown.
 */
package com.calvinor.android.atrain.activity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.calvinor.android.atrain.R;

import java.util.Collections;
import java.util.List;

final class MiddleStationSortDialogListener implements DialogInterface.OnClickListener {

    private final MiddleStationSolutionActivity activity;

    MiddleStationSortDialogListener(MiddleStationSolutionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // sortOption is saved before the loaded check, so the choice is kept even when no data is
        // there to sort yet.
        activity.sortOption = which;
        if (activity.loaded && activity.firstLeg != null && activity.secondLeg != null) {
            activity.sorter.setSortBy(activity.sortOption);
            List firstItems = activity.firstLeg.getItems();
            try {
                Collections.sort(firstItems, activity.sorter);
            } catch (Throwable e) {
                // sorting failures leave the list unsorted
            }
            List secondItems = activity.secondLeg.getItems();
            try {
                Collections.sort(secondItems, activity.sorter);
            } catch (Throwable e) {
                // sorting failures leave the list unsorted
            }
            activity.pagerAdapter.refreshPages();
            Toast.makeText(activity, activity.getString(R.string.sort_done), Toast.LENGTH_SHORT).show();
        }
    }

}
