/*
 * Holds one lazily created single-thread executor shared by all callers, so tasks given to it run
 * one after another in submission order. It also holds a concurrent queue that add and remove put
 * runnables into and take them out of.
 */
package com.calvinor.android.common.storage;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Executors2 {

    private static final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();
    private static ExecutorService executor = null;

    public static ExecutorService getExecutor() {
        synchronized (Executors2.class) {
            if (executor == null) {
                // 序列化
                executor = Executors.newSingleThreadExecutor();
            }
            return executor;
        }
    }

    public static void add(Runnable runnable) {
        queue.add(runnable);
    }

    public static void remove(Runnable runnable) {
        queue.remove(runnable);
    }
}
