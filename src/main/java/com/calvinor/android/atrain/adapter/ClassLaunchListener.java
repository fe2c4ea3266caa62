/*
 * Handles a click on a route history entry by opening the tickets screen class that the
 * Application supplies, passing the saved from and to stations with fromForm set to true.
 */
package com.calvinor.android.atrain.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvinor.android.atrain.model.SearchHistory;

final class ClassLaunchListener implements View.OnClickListener {

    private final SearchHistoryAdapter adapter;
    private final SearchHistory history;

    ClassLaunchListener(final SearchHistoryAdapter adapter, final SearchHistory history) {
        this.adapter = adapter;
        this.history = history;
    }

    @Override
    public void onClick(final View v) {

        final Class<?> klass = adapter.app.getTicketsClass();
        // A null class from the Application turns the click into a no-op, so no Intent is built.
        if (klass != null) {

            final Intent intent = new Intent(adapter.context, klass);
            final Bundle bundle = new Bundle();
            bundle.putBoolean("fromForm", true);
            bundle.putString("from", history.getFrom());
            bundle.putString("to", history.getTo());
            intent.putExtras(bundle);

            adapter.context.startActivity(intent);
        }
    }
}
