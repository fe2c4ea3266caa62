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
        final AbsTrainTicketsFilterActivity a = activity;
        a.filterOption1.setChecked(false);
        a.filterOption2.setChecked(false);
        a.filterOption3.setChecked(false);
        a.filterOption4.setChecked(false);
        a.filterOption5.setChecked(false);
        a.filterOption6.setChecked(false);
        a.filterOption7.setChecked(false);
        a.filterOption8.setChecked(false);
        a.filterOption9.setChecked(false);
        a.filterOption10.setChecked(false);
        a.filterOption11.setChecked(false);
        a.filterOption12.setChecked(false);
        a.filterOption13.setChecked(false);
        a.filterOption14.setChecked(false);
        a.filterOption15.setChecked(false);
        a.filterOption16.setChecked(false);
        a.filterOption17.setChecked(false);
        a.filterOption18.setChecked(false);
        a.filterOption19.setChecked(false);
    }

}
