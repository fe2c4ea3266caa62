/*
 * Unchecks each of the activity's nineteen filter checkboxes, which leaves every filter off; it
 * only changes the widgets, so nothing is filtered until applyFilter runs.
 */
package com.calvinor.android.atrain.activity;

import android.view.View;

final class FilterClearClickListener implements View.OnClickListener {

    private final AbsTrainTicketsFilterActivity activity;

    FilterClearClickListener(AbsTrainTicketsFilterActivity activity) {
        this.activity = activity;
    }

    /**
     * Nothing here dismisses the dialog, so the user stays in it after clearing and can pick new
     * filters.
     */
    @Override
    public final void onClick(View v) {
        // A filter checkbox added to the activity must also be listed here, or clearing will leave
        // it set.
        activity.filterTypeG.setChecked(false);
        activity.filterTypeD.setChecked(false);
        activity.filterTypeZ.setChecked(false);
        activity.filterTypeT.setChecked(false);
        activity.filterTypeC.setChecked(false);
        activity.filterTypeOther.setChecked(false);
        activity.filterCommercial.setChecked(false);
        activity.filterSpecial.setChecked(false);
        activity.filterFirst.setChecked(false);
        activity.filterSecond.setChecked(false);
        activity.filterSoftSleep.setChecked(false);
        activity.filterHardSleep.setChecked(false);
        activity.filterSoftSit.setChecked(false);
        activity.filterHardSit.setChecked(false);
        activity.filterStand.setChecked(false);
        activity.filterOriginating.setChecked(false);
        activity.filterTerminating.setChecked(false);
        activity.filterExactFrom.setChecked(false);
        activity.filterExactTo.setChecked(false);
    }

}
