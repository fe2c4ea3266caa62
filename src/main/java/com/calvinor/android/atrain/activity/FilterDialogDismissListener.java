/*
 * Closes the activity's filterDialog on a button press without applying or clearing anything, so
 * the checkboxes keep their current states.
 */
package com.calvinor.android.atrain.activity;

import android.content.DialogInterface;

final class FilterDialogDismissListener implements DialogInterface.OnClickListener {

    private final AbsTrainTicketsFilterActivity activity;

    FilterDialogDismissListener(AbsTrainTicketsFilterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.filterDialog.dismiss();
    }

}
