package com.calvinor.android.atrain.activity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.calvinor.android.atrain.R;
import com.calvinor.android.atrain.model.TrainsInfoItemComparator;

import java.util.Collections;
import java.util.List;

/**
 * Re-sorts both legs of a middle-station solution using the option picked in the dialog.
 */
final class MiddleStationSortDialogListener implements DialogInterface.OnClickListener {

    private final MiddleStationSolutionActivity activity;

    MiddleStationSortDialogListener(MiddleStationSolutionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final MiddleStationSolutionActivity a = activity;
        dialog.dismiss();
        // The choice is stored even when nothing is sorted yet, so a later load can apply it.
        a.sortOption = which;
        // Sorting runs only after loading has finished and both leg lists exist. Otherwise only
        // the stored choice changes.
        if (a.loaded && a.firstLeg != null && a.secondLeg != null) {
            // The single shared comparator is set once here and then used for both legs.
            a.sorter.setSortBy(a.sortOption);
            List firstItems = a.firstLeg.getItems();
            TrainsInfoItemComparator firstComparator = a.sorter;
            try {
                Collections.sort(firstItems, firstComparator);
            } catch (Throwable e) {
                // sorting failures leave the list unsorted
            }
            List secondItems = a.secondLeg.getItems();
            TrainsInfoItemComparator secondComparator = a.sorter;
            try {
                Collections.sort(secondItems, secondComparator);
            } catch (Throwable e) {
                // sorting failures leave the list unsorted
            }
            // The adapter is refreshed and the confirmation toast is shown even if one of the
            // sorts threw an exception.
            a.pagerAdapter.refreshPages();
            Toast.makeText(a, a.getString(R.string.sort_done), Toast.LENGTH_SHORT).show();
        }
    }

}
