/*
 * Opens the help screen on each click with a bare intent, so HelpActivity starts with nothing from
 * the home screen.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.view.View;

final class HomeHelpClickListener implements View.OnClickListener {

    private final HomeActivity activity;

    HomeHelpClickListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.startActivity(new Intent(activity, HelpActivity.class));
    }

}
