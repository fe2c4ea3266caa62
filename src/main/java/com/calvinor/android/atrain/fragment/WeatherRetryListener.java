/*
 * Handles taps on the reload pane by forcing a new weather request, which still waits while a
 * request is loading.
 */
package com.calvinor.android.atrain.fragment;

import android.view.View;

final class WeatherRetryListener implements View.OnClickListener {
    private final WeatherFragment owner;

    @Override
    public final void onClick(View view) {
        owner.requestWeather(true);
    }

    WeatherRetryListener(WeatherFragment owner) {
        this.owner = owner;
    }
}
