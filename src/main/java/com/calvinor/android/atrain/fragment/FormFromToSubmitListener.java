package com.calvinor.android.atrain.fragment;

import android.view.View;

/**
 * The submit button delegates to buildTag, as the search button does.
 */
final class FormFromToSubmitListener implements View.OnClickListener {
    private final FormFromToFragment owner;

    @Override
    public final void onClick(View view) {
        owner.buildTag();
    }

    FormFromToSubmitListener(FormFromToFragment owner) {
        this.owner = owner;
    }
}
