/*
 * Blocks the calling thread until the commit's latch is counted down by setResult; an interrupt
 * ends the wait early without recording anything.
 */
package com.calvinor.android.common.storage;

public final class AwaitCommitRunnable implements Runnable {

    final FileStorage.Editor editor;
    final FileStorage.Commit commit;

    public AwaitCommitRunnable(FileStorage.Editor editor, FileStorage.Commit commit) {
        this.editor = editor;
        this.commit = commit;
    }

    public final void run() {
        try {
            commit.latch.await();
        } catch (InterruptedException e) {

        }
    }
}
