package com.calvinor.android.atrain.activity;

/**
 * Applies a deferred search-filter pass using the text captured when the runnable was created.
 */
final class StationsFilterRunnable implements Runnable {

    private final StationsActivity.StationsFilterTextWatcher textWatcher;
    private final CharSequence text;

    StationsFilterRunnable(StationsActivity.StationsFilterTextWatcher textWatcher, CharSequence text) {
        this.textWatcher = textWatcher;
        this.text = text;
    }

    @Override
    public final void run() {
        final StationsActivity.StationsFilterTextWatcher tw = textWatcher;
        final CharSequence s = text;
        // If the adapter has not been created yet, the filter pass is skipped and that text is
        // dropped.
        if (tw.activity.adapter != null) {
            tw.activity.adapter.getFilter().filter(s);
        }
    }

}
