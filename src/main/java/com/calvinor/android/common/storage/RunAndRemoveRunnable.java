package com.calvinor.android.common.storage;

/**
 * Runs the wrapped task, then drops it from the QueuedWork pending queue.
 */
public final class RunAndRemoveRunnable implements Runnable {

    final FileStorage.Editor editor;
    final Runnable runnable;

    public RunAndRemoveRunnable(FileStorage.Editor editor, Runnable runnable) {
        this.editor = editor;
        this.runnable = runnable;
    }

    public final void run() {
        runnable.run();
        QueuedWork.remove(runnable);
    }
}
