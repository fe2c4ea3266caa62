/*
 * Writes one commit's snapshot to the storage file under the storage lock, then reports the
 * outcome through the commit's latch, lowers the storage's pending write count and runs the
 * optional callback. The old file is kept as a backup during the write. That backup is deleted
 * only after a successful write; if it is still present, FileStorage's loader restores it.
 */
package com.calvinor.android.common.storage;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.PrintStream;

public final class CommitTask implements Runnable {

    final FileStorage storage;
    final FileStorage.Commit commit;
    final Runnable callback;

    public CommitTask(FileStorage fileStorage, FileStorage.Commit commit, Runnable callback) {
        this.storage = fileStorage;
        this.commit = commit;
        this.callback = callback;
    }

    public final void run() {
        synchronized (storage.lock) {
            write:
            {
                if (storage.file.exists()) {
                    // With the file present and nothing changed, success is reported without
                    // writing; a missing file is written even when changed is false.
                    if (!commit.changed) {
                        commit.setResult(true);
                        break write;
                    }
                    if (!storage.backupFile.exists()) {
                        // 重命名文件
                        if (!storage.file.renameTo(storage.backupFile)) {
                            StringBuilder sb = new StringBuilder("Couldn't rename file ");
                            sb.append(storage.file).append(" to backup file ").append(storage.backupFile);
                            commit.setResult(false);
                            break write;
                        }
                    } else {
                        // An existing backup is left in place as the copy to restore, and the
                        // current file is deleted instead.
                        storage.file.delete();
                    }
                }

                try {
                    FileOutputStream fileoutputstream = storage.context.openFileOutput(storage.fileName, Context.MODE_PRIVATE);
                    if (fileoutputstream != null) {
                        PrintStream printstream = new PrintStream(fileoutputstream);
                        // A null content value is printed by PrintStream as the text "null".
                        String s = (String) commit.snapshot.get("content");
                        printstream.print(s);

                        fileoutputstream.close();
                        printstream.close();
                        storage.backupFile.delete();
                        commit.setResult(true);
                    } else {
                        commit.setResult(false);
                    }
                } catch (Exception e) {
                    // A partly written file is removed, so the backup left above is what the next
                    // load restores.
                    if (storage.file.exists() && !storage.file.delete()) {
                        StringBuilder builder = new StringBuilder("Couldn't clean up partially-written file ");
                        builder.append(storage.file);
                    }
                    commit.setResult(false);
                }
            }
        }
        synchronized (storage) {
            storage.pendingWrites--;
        }
        if (callback != null) {
            callback.run();
        }
    }
}
