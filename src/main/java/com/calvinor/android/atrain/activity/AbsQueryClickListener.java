/*
 * Forwards every click on its view to the activity's submitQuery, ignoring which view was clicked.
 */
package com.calvinor.android.atrain.activity;

import android.view.View;

final class AbsQueryClickListener implements View.OnClickListener {

    private final AbsQueryActivity activity;

    AbsQueryClickListener(AbsQueryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.submitQuery();
    }

}
