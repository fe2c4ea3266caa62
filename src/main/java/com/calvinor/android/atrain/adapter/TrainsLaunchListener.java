/*
 * Opens the train list for a route history entry, passing its from and to stations with fromForm
 * set to true. It names TrainsActivity directly, so each click starts that screen;
 * SearchHistoryAdapter binds it to both the timetable button and the whole card.
 */
package com.calvinor.android.atrain.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvinor.android.atrain.activity.TrainsActivity;
import com.calvinor.android.atrain.model.SearchHistory;

final class TrainsLaunchListener implements View.OnClickListener {

    private final SearchHistoryAdapter adapter;
    private final SearchHistory history;

    TrainsLaunchListener(final SearchHistoryAdapter adapter, final SearchHistory history) {
        this.adapter = adapter;
        this.history = history;
    }

    @Override
    public void onClick(final View v) {

        final Intent intent = new Intent(adapter.context, TrainsActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putBoolean("fromForm", true);
        bundle.putString("from", history.getFrom());
        bundle.putString("to", history.getTo());
        intent.putExtras(bundle);

        adapter.context.startActivity(intent);
    }
}
