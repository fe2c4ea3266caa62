/*
 * Records one point in a RunnerJob's life. The two factories copy the job's id, name and tag set
 * and mark the status as started or ended, and only ended events carry the ok flag and result. The
 * query methods and toString read the status back against the static codes.
 */
package com.calvinor.android.common.async;

import java.util.Set;

public final class AsyncCallEvent {

    public static int STATUS_STARTED = 0;
    public static int STATUS_PROGRESSED = 1;
    public static int STATUS_ENDED = 100;
    private Set<String> tags;
    private int status;
    private String id;
    public Object result;
    public boolean ok;
    public String name;

    public static AsyncCallEvent createStarted(RunnerJob runnerJob) {
        AsyncCallEvent event = new AsyncCallEvent();
        event.id = runnerJob.jobId;
        event.name = runnerJob.name;
        // The job's tag set is assigned here, not copied, so tags added to the job later show up
        // in this event too.
        event.tags = runnerJob.tags;
        event.status = STATUS_STARTED;
        return event;
    }

    public static AsyncCallEvent createEnded(RunnerJob runnerJob, boolean ok, Object result) {
        AsyncCallEvent event = new AsyncCallEvent();
        event.id = runnerJob.jobId;
        event.name = runnerJob.name;
        event.tags = runnerJob.tags;
        event.status = STATUS_ENDED;
        event.ok = ok;
        event.result = result;
        return event;
    }

    public final boolean isStarted() {
        return status == STATUS_STARTED;
    }

    public final boolean isEnded() {
        return status == STATUS_ENDED;
    }

    /**
     * Maps a status code to a label; a code matching none of the three, for example 7, is printed
     * as "7".
     */
    private static String statusName(int status) {
        if (status == STATUS_STARTED) {
            return "started";
        }
        if (status == STATUS_PROGRESSED) {
            return "progressed";
        }
        if (status == STATUS_ENDED) {
            return "ended";
        } else {
            return String.valueOf(status);
        }
    }

    /**
     * Started events omit ok and result, since the started factory leaves them at false and null.
     */
    public final String toString() {
        if (status == STATUS_STARTED) {
            return (new StringBuilder("AsyncCallEvent{id=")).append(id).append(", name=").append(name).append(", tags=").append(tags).append(", status=").append(statusName(status)).append('}').toString();
        } else {
            return (new StringBuilder("AsyncCallEvent{id=")).append(id).append(", name=").append(name).append(", tags=").append(tags).append(", status=").append(statusName(status)).append(", ok=").append(ok).append(", result=").append(result).append('}').toString();
        }
    }


}
