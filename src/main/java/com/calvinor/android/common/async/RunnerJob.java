/*
 * Base class for background work scheduled by Dispatcher. run marks the job started and calls
 * onStart then execute on a background-priority thread, then calls finish, which removes the job
 * from the dispatcher's running deque, lets it promote waiting jobs and fires the idle callback.
 * Cancellation sets a flag and, for a running job with a stored future, interrupts it; a cancelled
 * job skips onFinish.
 */
package com.calvinor.android.common.async;

import android.os.Process;

import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class RunnerJob implements Runnable {

    private static final AtomicInteger nextId = new AtomicInteger(1);
    private List<Object> listeners;
    public String name;
    /**
     * Ids come from one process-wide counter, so the first job created gets "1" and the next "2".
     */
    public String jobId = String.valueOf(nextId.getAndIncrement());
    Dispatcher dispatcher;
    Future future;
    Set<String> tags;
    private boolean cancelled = false;
    private boolean ended = false;
    private boolean started = false;

    public RunnerJob() {
    }

    public final RunnerJob addTag(String tag) {
        if (tags == null) {
            tags = new HashSet<String>();
        }
        tags.add(tag);
        return this;
    }

    /**
     * A job that has already ended or been cancelled is left as is; interruption only applies once
     * the job has started, and only if Dispatcher.enqueue stored a future for it.
     */
    public final void cancel() {
        if (!cancelled && !ended) {

            synchronized (this) {
                cancelled = true;
            }

            if (listeners != null) {
                for (Object listener : listeners) {
                }
            }

            synchronized (this) {
                if (started && !ended && future != null) {
                    new StringBuilder("Cancel future ").append(toString());
                    future.cancel(true);
                }
            }
        }
    }

    public abstract void execute() throws Exception;

    /**
     * Requires dispatcher to have been set by Dispatcher.enqueue, and throws AssertionError if the
     * job is no longer in the running deque. The idle callback and onFinish run outside the
     * dispatcher lock.
     */
    private void finish() {
        synchronized (this) {
            ended = true;
        }
        Dispatcher dispatcher = this.dispatcher;
        Deque deque = dispatcher.runningAsyncCalls;
        int running;
        Runnable idleCallback;
        synchronized (dispatcher) {
            if (!deque.remove(this)) {
                throw new AssertionError("Call wasn't in-flight!");
            }
            dispatcher.promoteCalls();
            running = dispatcher.runningCallsCount();
            idleCallback = dispatcher.idleCallback;
        }
        if (running == 0 && idleCallback != null) {
            idleCallback.run();
        }
        if (!cancelled) {
            onFinish();
        }
    }


    public final boolean hasTag(String tag) {
        return tags != null && tag != null && tags.contains(tag);
    }


    public void onFinish() {
    }

    public void onStart() {
    }

    /**
     * A cancelled job never starts but still goes through finish, so its running slot is freed; a
     * second run on a job already started does nothing. Exceptions from onStart or execute are
     * swallowed, and finish still runs.
     */
    public void run() {
        boolean doContinue = true;
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        if (cancelled) {
            finish();
        } else if (!started) {
            synchronized (this) {
                started = true;
            }

            try {
                if (cancelled || Thread.currentThread().isInterrupted()) {
                    doContinue = false;
                }
                if (doContinue) {
                    onStart();
                    execute();
                }
            } catch (Exception exception) {
                StringBuilder sb = new StringBuilder("Run error ");
                sb.append(toString());
            } finally {
                finish();
            }
        }

    }

    public String toString() {
        return (new StringBuilder("RunnerJob{id=")).append(jobId).append(", name=").append(name).append(", tags=").append(tags).append(", started=").append(started).append(", cancelled=").append(cancelled).append(", ended=").append(ended).append('}').toString();
    }
}
