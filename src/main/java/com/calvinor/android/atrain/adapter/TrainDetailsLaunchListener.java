/*
 * Opens the train details screen for a train-mode history entry, sending the saved train id with
 * fromForm set to true. This listener names its target class directly instead of asking the
 * Application, so every click starts an activity.
 */
package com.calvinor.android.atrain.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvinor.android.atrain.activity.TrainDetailsActivity;
import com.calvinor.android.atrain.model.SearchHistory;

final class TrainDetailsLaunchListener implements View.OnClickListener {

    private final SearchHistoryAdapter adapter;
    private final SearchHistory history;

    TrainDetailsLaunchListener(final SearchHistoryAdapter adapter, final SearchHistory history) {
        this.adapter = adapter;
        this.history = history;
    }

    @Override
    public void onClick(final View v) {


        final Intent intent = new Intent(adapter.context, TrainDetailsActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putBoolean("fromForm", true);
        bundle.putString("id", history.getId());
        intent.putExtras(bundle);

        adapter.context.startActivity(intent);
    }
}
