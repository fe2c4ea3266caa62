/*
 * Logs a fav_id_click event, then opens TrainDetailsActivity for the train id captured at
 * construction, with fromForm set true alongside it.
 */
package com.calvinor.android.atrain.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

final class HomeFavClickListener implements View.OnClickListener {

    private final HomeActivity activity;
    private final String id;

    HomeFavClickListener(HomeActivity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final void onClick(View v) {
        activity.app.getTracker().trackEvent(activity, "fav_id_click");
        final Intent intent = new Intent(activity, TrainDetailsActivity.class);
        final Bundle bundle = new Bundle();
        // No date extra is added here, so the details screen receives only this flag and the id.
        bundle.putBoolean("fromForm", true);
        bundle.putString("id", id);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

}
