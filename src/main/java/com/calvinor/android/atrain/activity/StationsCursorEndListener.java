/*
 * On a click, puts the search box cursor after the last character, for example at position 5 for a
 * five-letter query.
 */
package com.calvinor.android.atrain.activity;

import android.view.View;

final class StationsCursorEndListener implements View.OnClickListener {

    private final StationsActivity activity;

    StationsCursorEndListener(StationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.searchBox.setSelection(activity.searchBox.getText().length());
    }

}
