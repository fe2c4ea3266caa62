package com.calvinor.android.common.storage;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds pending finisher tasks and a shared single-threaded executor used for
 * background disk writes.
 */
public class QueuedWork {

	/**
	 * Await tasks of apply calls whose writes are not yet on disk; each task removes itself once
	 * its write finishes.
	 */
	private static final ConcurrentLinkedQueue<Runnable> finishers = new ConcurrentLinkedQueue<Runnable>();

	private static ExecutorService executor = null;

	/**
	 * Created lazily once. Having a single thread keeps queued writes in submission order.
	 */
	public static ExecutorService getExecutor() {
		synchronized (QueuedWork.class) {
			if (executor == null) {
				executor = Executors.newSingleThreadExecutor();
			}
			return executor;
		}
	}

	/**
	 * Adds a finisher task to the pending queue.
	 */
	public static void add(Runnable finisher) {
		finishers.add(finisher);
	}

	public static void remove(Runnable finisher) {
		finishers.remove(finisher);
	}
}
