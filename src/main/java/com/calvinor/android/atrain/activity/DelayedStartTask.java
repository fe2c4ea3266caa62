/*
 * A Runnable that tells the AppHelper instance for its HomeActivity that the home screen is ready,
 * whenever it is finally run.
 */
package com.calvinor.android.atrain.activity;

import com.calvinor.android.atrain.AppHelper;

final class DelayedStartTask implements Runnable {

    private final HomeActivity activity;

    @Override
    public void run() {
        AppHelper.getInstance(activity).onHomeReady(activity);
    }

    DelayedStartTask(final HomeActivity pActivity) {
        activity = pActivity;
    }

}
