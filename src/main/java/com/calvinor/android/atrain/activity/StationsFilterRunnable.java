/*
 * Runs the station list filter with the text captured when it was created, reaching the activity
 * through the text watcher; it does nothing while the adapter is still null.
 */
package com.calvinor.android.atrain.activity;

final class StationsFilterRunnable implements Runnable {

    private final StationsActivity.StationsFilterTextWatcher textWatcher;
    private final CharSequence text;

    StationsFilterRunnable(StationsActivity.StationsFilterTextWatcher textWatcher, CharSequence text) {
        this.textWatcher = textWatcher;
        this.text = text;
    }

    @Override
    public final void run() {
        if (textWatcher.activity.adapter != null) {
            textWatcher.activity.adapter.getFilter().filter(text);
        }
    }

}
