package com.calvinor.android.atrain.fragment;

import android.view.View;

/**
 * The middle station's close button hides or shows the middle-station row, as its label does.
 */
final class FormFromToMiddleCloseListener implements View.OnClickListener {
    private final FormFromToFragment owner;

    @Override
    public final void onClick(View view) {
        owner.toggleMiddleStation();
    }

    FormFromToMiddleCloseListener(FormFromToFragment owner) {
        this.owner = owner;
    }
}
