/*
 * Handles a click on a station-time history entry by opening the screen class that the Application
 * supplies for train times. It passes whether arrivals are wanted, the saved train id and the
 * entry's from station as the station. When the Application returns no class, the click does
 * nothing.
 */
package com.calvinor.android.atrain.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvinor.android.atrain.model.SearchHistory;

final class ArriveDepartListener implements View.OnClickListener {

    private final SearchHistoryAdapter adapter;
    private final int arrive;
    private final SearchHistory history;

    ArriveDepartListener(final SearchHistoryAdapter adapter, final int arrive,
            final SearchHistory history) {
        this.adapter = adapter;
        this.arrive = arrive;
        this.history = history;
    }

    @Override
    public void onClick(final View v) {

        final Class<?> klass = adapter.app.getTrainTimeClass();
        if (klass != null) {

            final Intent intent = new Intent(adapter.context, klass);
            final Bundle bundle = new Bundle();

            // Only an arrive value of 0 sets forArrive to true; any other value, including 1,
            // sends false.
            bundle.putBoolean("forArrive", arrive == 0);
            bundle.putString("id", history.getId());
            bundle.putString("station", history.getFrom());

            intent.putExtras(bundle);

            adapter.context.startActivity(intent);
        }
    }
}
