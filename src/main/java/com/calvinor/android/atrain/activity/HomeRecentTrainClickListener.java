/*
 * Logs a recent_id_click event and opens TrainDetailsActivity for the train id fixed at
 * construction, flagged fromForm true, whichever view was clicked.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

final class HomeRecentTrainClickListener implements View.OnClickListener {

    private final HomeActivity activity;
    private final String id;

    HomeRecentTrainClickListener(HomeActivity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final void onClick(View v) {
        activity.app.getTracker().trackEvent(activity, "recent_id_click");
        final Intent intent = new Intent(activity, TrainDetailsActivity.class);
        final Bundle bundle = new Bundle();
        // The details screen gets only this flag and the id; no query date is attached.
        bundle.putBoolean("fromForm", true);
        bundle.putString("id", id);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

}
