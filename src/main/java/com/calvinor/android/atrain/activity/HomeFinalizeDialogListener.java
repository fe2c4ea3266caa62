/*
 * On any dialog button, starts FinalizeActivity with FLAG_ACTIVITY_CLEAR_TOP and then finishes the
 * home screen.
 */
package com.calvinor.android.atrain.activity;

import android.content.DialogInterface;
import android.content.Intent;

final class HomeFinalizeDialogListener implements DialogInterface.OnClickListener {

    private final HomeActivity activity;

    HomeFinalizeDialogListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final Intent intent = new Intent(activity, FinalizeActivity.class);
        // CLEAR_TOP drops activities above an existing FinalizeActivity in the task instead of
        // stacking another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // finish activity stack
        activity.startActivity(intent);
        activity.finish();
    }

}
