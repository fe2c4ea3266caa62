/*
 * Opens RecentActivity on every click with a bare intent; no train id or date is passed to the
 * recent list.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.view.View;

final class HomeRecentClickListener implements View.OnClickListener {

    private final HomeActivity activity;

    HomeRecentClickListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.startActivity(new Intent(activity, RecentActivity.class));
    }

}
