package com.calvinor.android.atrain.activity;

import android.view.View;

/**
 * Unchecks all nineteen filter options without applying the filter. The dialog stays open because
 * this replaces the neutral button's default click handling.
 */
final class FilterClearClickListener implements View.OnClickListener {

    private final AbsTrainTicketsFilterActivity activity;

    FilterClearClickListener(AbsTrainTicketsFilterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.filterOption1.setChecked(false);
        activity.filterOption2.setChecked(false);
        activity.filterOption3.setChecked(false);
        activity.filterOption4.setChecked(false);
        activity.filterOption5.setChecked(false);
        activity.filterOption6.setChecked(false);
        activity.filterOption7.setChecked(false);
        activity.filterOption8.setChecked(false);
        activity.filterOption9.setChecked(false);
        activity.filterOption10.setChecked(false);
        activity.filterOption11.setChecked(false);
        activity.filterOption12.setChecked(false);
        activity.filterOption13.setChecked(false);
        activity.filterOption14.setChecked(false);
        activity.filterOption15.setChecked(false);
        activity.filterOption16.setChecked(false);
        activity.filterOption17.setChecked(false);
        activity.filterOption18.setChecked(false);
        activity.filterOption19.setChecked(false);
    }

}
