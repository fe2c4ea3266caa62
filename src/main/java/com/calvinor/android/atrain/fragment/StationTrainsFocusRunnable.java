/*
 * Moves focus to the owner's result title text; StationTrainsFragment posts it with a 500 ms delay
 * after refreshing its list.
 */
package com.calvinor.android.atrain.fragment;

final class StationTrainsFocusRunnable implements Runnable {
    private final StationTrainsFragment owner;

    @Override
    public final void run() {
        owner.resultTitleText.requestFocus();
    }

    StationTrainsFocusRunnable(StationTrainsFragment owner) {
        this.owner = owner;
    }
}
