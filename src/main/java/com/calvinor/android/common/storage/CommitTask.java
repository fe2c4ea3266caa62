package com.calvinor.android.common.storage;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Writes one commit's snapshot to disk under the storage lock, then decrements pendingWrites and
 * runs the callback.
 */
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
            FileStorage fileStorage = storage;
            FileStorage.Commit commit = this.commit;

            write:
            {
                if (fileStorage.file.exists()) {
                    // Existing file and no changes: nothing to write, reported as success.
                    if (!commit.changed) {
                        commit.setResult(true);
                        break write;
                    }
                    // An existing backup is kept as the last good copy, so the possibly partial
                    // main file is dropped instead.
                    if (!fileStorage.backupFile.exists()) {
                        // 重命名文件
                        if (!fileStorage.file.renameTo(fileStorage.backupFile)) {
                            StringBuilder sb = new StringBuilder("Couldn't rename file ");
                            sb.append(fileStorage.file).append(" to backup file ").append(fileStorage.backupFile);
                            commit.setResult(false);
                            break write;
                        }
                    } else {
                        fileStorage.file.delete();
                    }
                }

                try {
                    FileOutputStream fileoutputstream = fileStorage.context.openFileOutput(fileStorage.fileName, 0);
                    if (fileoutputstream != null) {
                        PrintStream printstream = new PrintStream(fileoutputstream);
                        String s = (String) commit.snapshot.get("content");
                        printstream.print(s);

                        fileoutputstream.close();
                        printstream.close();
                        // Backup is removed only after a full write, so a crash leaves it for the
                        // loader to restore.
                        fileStorage.backupFile.delete();
                        commit.setResult(true);
                    } else {
                        commit.setResult(false);
                    }
                } catch (Exception e) {
                    // A partial file is deleted so the next load restores from the backup.
                    if (fileStorage.file.exists() && !fileStorage.file.delete()) {
                        StringBuilder builder = new StringBuilder("Couldn't clean up partially-written file ");
                        builder.append(fileStorage.file);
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
