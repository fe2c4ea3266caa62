/*
 * Fragment that tags the background jobs it starts with a per-instance tag, and cancels every job
 * with that tag when it stops. onCreate takes an id from a process-wide counter. addJob adds the
 * tag built from that id and enqueues the job on the application's job manager. onStop cancels by
 * the same tag, so jobs should be added only after onCreate. The resumed flag is true between
 * onResume and onPause.
 */
package com.calvinor.android.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.calvinor.android.common.async.Dispatcher;
import com.calvinor.android.common.async.RunnerJob;

import java.util.concurrent.atomic.AtomicInteger;

public class CancellableFragment extends Fragment {

    /**
     * Shared by all instances and atomic, so fragments created on different threads still get
     * distinct ids.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);

    protected int fragmentId;

    public boolean resumed;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }

    public final String addJob(RunnerJob job) {
        String tag = buildTag();
        job.addTag(tag);

        android.app.Activity activity = getActivity();
        if (activity == null) {
            // Without an activity the job is tagged but never enqueued, and an empty string is
            // returned instead of a job id.
            return "";
        } else {
            AbsApplication application = (AbsApplication) activity.getApplication();
            application.jobManager.enqueue(job);
            return job.jobId;
        }
    }

    private String buildTag() {
        // For fragmentId 3 the tag is -fragment-3-.
        return "-fragment-" + fragmentId + "-";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentId = idCounter.getAndIncrement();
    }

    @Override
    public void onStop() {
        super.onStop();

        String tag = buildTag();
        android.app.Activity activity = getActivity();

        if (activity != null) {
            AbsApplication application = (AbsApplication) activity.getApplication();
            Dispatcher jobManager = application.jobManager;

            // stop job with tag
            application.jobManager.cancel(tag);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Cancel all life jobs with tag ").append(tag).append(" now: ").append(jobManager.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }
}
