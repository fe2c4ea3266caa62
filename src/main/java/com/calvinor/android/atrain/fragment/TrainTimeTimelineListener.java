/*
 * Handles taps on the timeline button by opening TrainDetailsActivity for the owner's trainId,
 * passing only the "id" extra and no date.
 */
package com.calvinor.android.atrain.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.calvinor.android.atrain.activity.TrainDetailsActivity;

final class TrainTimeTimelineListener implements View.OnClickListener {
    private final TrainTimeResultFragment owner;

    @Override
    public final void onClick(View view) {
        // An id that is null, empty or ends in "null" opens nothing.
        if (!TextUtils.isEmpty(owner.trainId) && !owner.trainId.endsWith("null")) {
            Intent intent = new Intent(owner.activity, TrainDetailsActivity.class);
            intent.putExtra("id", owner.trainId);
            owner.startActivity(intent);
        }
    }

    TrainTimeTimelineListener(TrainTimeResultFragment owner) {
        this.owner = owner;
    }
}
