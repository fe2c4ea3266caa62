package com.calvinor.android.atrain.fragment;

import android.view.View;

/**
 * The search button builds the tag the same way the submit button does.
 */
final class FormFromToSearchListener implements View.OnClickListener {
    private final FormFromToFragment owner;

    @Override
    public final void onClick(View view) {
        owner.buildTag();
    }

    FormFromToSearchListener(FormFromToFragment owner) {
        this.owner = owner;
    }
}
