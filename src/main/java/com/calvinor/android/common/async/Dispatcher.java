/*
 * Schedules RunnerJobs on a lazily built thread pool while capping how many run at once. enqueue
 * either starts a job at once or parks it in the ready deque, and each finishing job calls back
 * into promoteCalls to move parked jobs into the running deque. Both deques are guarded by this
 * object's monitor, which RunnerJob.finish also takes before touching runningAsyncCalls. cancel
 * flags matching jobs in either deque without removing them.
 */
package com.calvinor.android.common.async;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Dispatcher {

    private static String threadName = "Runner";
    /**
     * Cap on jobs in runningAsyncCalls; with 64 running, the 65th enqueued job waits in
     * readyAsyncCalls.
     */
    private int maxRequests = 64;
    private ExecutorService executorService;
    private final Deque<RunnerJob> readyAsyncCalls = new ArrayDeque<RunnerJob>();
    final Deque<RunnerJob> runningAsyncCalls = new ArrayDeque<RunnerJob>();
    /**
     * Run by a finishing job when the running count has dropped to zero.
     */
    Runnable idleCallback;

    public Dispatcher() {
    }

    private synchronized ExecutorService getExecutorService() {
        if (executorService == null) {
            // Core size 0 with a SynchronousQueue means no task is buffered: each submission takes
            // an idle thread or makes a new one, and idle threads end after 60 seconds, so
            // maxRequests is the only cap on concurrency.
            executorService = new ThreadPoolExecutor(0,
                    Integer.MAX_VALUE,
                    60L,
                    TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(),
                    new ThreadFactory() {

                        private final AtomicInteger counter;

                        public final Thread newThread(Runnable runnable) {
                            Thread thread = new Thread(runnable, Dispatcher.threadName + " Thread #" + counter.getAndIncrement());
                            thread.setDaemon(false);
                            return thread;
                        }

                        {
                            counter = new AtomicInteger(1);
                        }
                    });
        }

        return executorService;
    }

    public final synchronized void enqueue(RunnerJob runnerJob) {
        if (runnerJob != null) {
            // The job needs this back-reference, since its finish step removes it from this
            // dispatcher's running deque.
            runnerJob.dispatcher = this;
            new StringBuilder("enqueue ").append(runnerJob.toString());
            if (runningAsyncCalls.size() < maxRequests) {
                runningAsyncCalls.add(runnerJob);
                runnerJob.future = getExecutorService().submit(runnerJob);
            } else {
                readyAsyncCalls.add(runnerJob);
            }
        }
    }

    public final synchronized void cancel(String tag) {
        if (tag != null) {
            Iterator<RunnerJob> iterator = readyAsyncCalls.iterator();
            RunnerJob job;
            while (iterator.hasNext()) {
                job = iterator.next();
                if (job.hasTag(tag)) {
                    job.cancel();
                }
            }

            iterator = runningAsyncCalls.iterator();
            while (iterator.hasNext()) {
                job = iterator.next();
                if (job.hasTag(tag)) {
                    job.cancel();
                }
            }
        }
    }

    /**
     * Not synchronized itself, so the caller must hold this dispatcher's monitor, as
     * RunnerJob.finish does. Ready jobs move in arrival order until the cap is reached or none
     * remain, and they start via execute, so no future is stored on jobs started this way.
     */
    final void promoteCalls() {
        if (runningAsyncCalls.size() < maxRequests) {
            if (!readyAsyncCalls.isEmpty()) {
                Iterator<RunnerJob> iterator = readyAsyncCalls.iterator();

                do {
                    if (!iterator.hasNext()) {
                        break;
                    }

                    RunnerJob asyncCall = iterator.next();
                    iterator.remove();
                    runningAsyncCalls.add(asyncCall);
                    getExecutorService().execute(asyncCall);
                } while (runningAsyncCalls.size() < maxRequests);
            }

        }
    }

    public final synchronized int runningCallsCount() {
        return runningAsyncCalls.size();
    }

    private synchronized int readyCallsCount() {
        return readyAsyncCalls.size();
    }

    public final String toString() {
        return (new StringBuilder("Running: ")).append(runningCallsCount()).append(" and Waiting: ").append(readyCallsCount()).toString();
    }
}
