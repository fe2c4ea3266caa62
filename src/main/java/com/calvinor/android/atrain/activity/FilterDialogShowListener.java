/*
 * Once the filter dialog shows, routes its neutral button's clicks to FilterClearClickListener
 * instead of the dialog's default handling.
 */
package com.calvinor.android.atrain.activity;

import android.content.DialogInterface;
import android.widget.Button;

final class FilterDialogShowListener implements DialogInterface.OnShowListener {

    private final AbsTrainTicketsFilterActivity activity;

    FilterDialogShowListener(AbsTrainTicketsFilterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        final Button btn = activity.filterDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // A dialog built without a neutral button yields null here, and nothing is hooked.
        if (btn != null) {
            btn.setOnClickListener(new FilterClearClickListener(activity));
        }
    }

}
