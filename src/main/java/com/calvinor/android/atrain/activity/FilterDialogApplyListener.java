/*
 * Runs the activity's applyFilter when the dialog button it is attached to is pressed, whichever
 * button index is reported.
 */
package com.calvinor.android.atrain.activity;

import android.content.DialogInterface;

final class FilterDialogApplyListener implements DialogInterface.OnClickListener {

    private final AbsTrainTicketsFilterActivity activity;

    FilterDialogApplyListener(AbsTrainTicketsFilterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.applyFilter();

    }

}
