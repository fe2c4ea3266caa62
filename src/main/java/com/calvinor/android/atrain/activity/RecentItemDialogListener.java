/*
 * Passes the index of the pressed dialog button or item to the recent screen's onDiscardConfirmed,
 * which decides what that index means.
 */
package com.calvinor.android.atrain.activity;

import android.content.DialogInterface;

final class RecentItemDialogListener implements DialogInterface.OnClickListener {

    private final RecentActivity activity;

    RecentItemDialogListener(RecentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.onDiscardConfirmed(which);
    }

}
