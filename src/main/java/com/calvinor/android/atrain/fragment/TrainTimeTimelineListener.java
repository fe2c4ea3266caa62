package com.calvinor.android.atrain.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.calvinor.android.atrain.activity.TrainDetailsActivity;

/**
 * Opens the train's detail timeline. Unlike the list listeners, no date is passed.
 */
final class TrainTimeTimelineListener implements View.OnClickListener {
    private final TrainTimeResultFragment owner;

    @Override
    public final void onClick(View view) {
        TrainTimeResultFragment fragment = this.owner;
        if (!TextUtils.isEmpty(fragment.trainId) && !fragment.trainId.endsWith("null")) {
            Intent intent = new Intent(fragment.activity, TrainDetailsActivity.class);
            intent.putExtra("id", fragment.trainId);
            fragment.startActivity(intent);
        }
    }

    TrainTimeTimelineListener(TrainTimeResultFragment owner) {
        this.owner = owner;
    }
}
