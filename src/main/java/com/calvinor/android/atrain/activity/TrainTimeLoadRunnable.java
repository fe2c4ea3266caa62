/*
 * Prepares the result fragment for a new train-time query and starts it: it stops the host's
 * refresh indicator, marks the cache stale, copies the query from the args bundle into the
 * fragment's fields, labels and shows its three buttons, sets the event key and calls loadData.
 */
package com.calvinor.android.atrain.activity;

import android.os.Bundle;
import android.view.View;

import com.calvinor.android.atrain.fragment.TrainTimeResultFragment;

final class TrainTimeLoadRunnable implements Runnable {

    private final TrainTimeActivity activity;
    private final Bundle args;

    TrainTimeLoadRunnable(TrainTimeActivity activity, Bundle args) {
        this.activity = activity;
        this.args = args;
    }

    @Override
    public void run() {
        final TrainTimeResultFragment fragment = activity.resultFragment;
        // Only a fragment that has a host gets its refresh indicator turned off; a null host is
        // skipped.
        if (fragment.activity != null) {
            final BaseActivity host = fragment.activity;
            try {
                host.setRefreshing(false);
            } catch (Exception e) {
                // the host may already be gone
            }
        }
        fragment.cached = false;
        fragment.jsonMode = args.getBoolean("useNewVersion");
        // trainId, toStation and anyTime feed the title and the event key below, so they must be
        // set before either is built.
        fragment.trainId = args.getString("id");
        fragment.toStation = args.getString("station");
        fragment.anyTime = args.getBoolean("forArrival");
        // For example, id G12 gives the title G12 次时刻表.
        final String title = fragment.trainId + " 次时刻表";
        fragment.timelineButton.setText(title);
        fragment.timelineButton.setVisibility(View.VISIBLE);
        fragment.returnButton.setText("返回");
        fragment.returnButton.setVisibility(View.VISIBLE);
        fragment.refreshButton.setText("刷新重试");
        fragment.refreshButton.setVisibility(View.VISIBLE);
        // The key names the train, the station and the arrival flag, so one query's answer is never
        // taken for another's.
        fragment.eventKey = "train_time_" + fragment.trainId + "_" + fragment.toStation + "_" + fragment.anyTime;
        fragment.loadData();
    }

}
