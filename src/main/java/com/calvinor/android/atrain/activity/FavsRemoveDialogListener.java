/*
 * On the confirm button, empties the app's favourite train list in place, saves it, and closes the
 * favourites screen; any other button leaves the list untouched.
 */
package com.calvinor.android.atrain.activity;

import android.content.DialogInterface;

final class FavsRemoveDialogListener implements DialogInterface.OnClickListener {

    private final FavsActivity activity;

    FavsRemoveDialogListener(FavsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                activity.app.getFavTrains().getTrains().clear();
                activity.app.saveFavTrains();
                activity.finish();
            default:
        }
    }

}
