package com.calvinor.android.atrain.fragment;

import android.view.View;

/**
 * The middle station's label hides or shows the middle-station row, as its close button does.
 */
final class FormFromToMiddleLabelListener implements View.OnClickListener {
    private final FormFromToFragment owner;

    @Override
    public final void onClick(View view) {
        owner.toggleMiddleStation();
    }

    FormFromToMiddleLabelListener(FormFromToFragment owner) {
        this.owner = owner;
    }
}
