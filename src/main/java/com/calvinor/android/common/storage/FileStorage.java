/*
 * Keeps one text file's contents in memory under the key "content" and writes changes back through
 * commits. The constructor starts a thread that restores any backup, reads the file and then
 * notifies waiters; getContent and edit block until that load is done. An Editor stages values,
 * and commit applies them to the shared map under this object's monitor. Each commit is counted in
 * pendingWrites, which CommitTask lowers after writing the commit's snapshot.
 */
package com.calvinor.android.common.storage;

import android.content.Context;

import com.calvinor.android.common.util.StreamUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class FileStorage {


    /**
     * Null until the load thread runs; after that it is never null, since a failed read leaves an
     * empty map.
     */
    Map<String, Object> map;
    boolean loaded;
    int pendingWrites;
    Context context;
    final File backupFile;
    final Object lock;
    final String fileName;
    final File file;

    public FileStorage(Context context, String fileName) {
        pendingWrites = 0;
        loaded = false;
        lock = new Object();
        this.context = context;
        this.fileName = fileName;
        file = context.getFileStreamPath(fileName);
        backupFile = new File(file.getPath() + ".mybak");
        loaded = false;
        map = null;
        synchronized (this) {
            loaded = false;
        }
        (new Thread("FileStorage-load") {

            public final void run() {
                synchronized (FileStorage.this) {
                    if (loaded) {
                        return;
                    }
                    // restore the backup left behind by an interrupted write
                    if (backupFile.exists()) {
                        // A leftover backup means a write did not finish, so the backup replaces
                        // the file before it is read.
                        file.delete();
                        backupFile.renameTo(file);
                    }
                    Map<String, Object> loadedMap;
                    try {
                        String s = StreamUtils.readStream(context.openFileInput(fileName), "utf-8");
                        loadedMap = new HashMap<String, Object>();
                        loadedMap.put("content", s);
                    } catch (Exception exception) {
                        // Any read failure, for example a missing file, leaves an empty map, so
                        // getContent then returns null.
                        loadedMap = null;
                    }

                    loaded = true;
                    if (loadedMap != null) {
                        map = loadedMap;
                    } else {
                        map = new HashMap<String, Object>();
                    }
                    FileStorage.this.notifyAll();
                }
            }
        }).start();

    }

    /**
     * Must be called while holding this object's monitor, since wait needs it; the loop rechecks
     * loaded after every wakeup and ignores interrupts.
     */
    private void awaitLoaded() {
        do {
            if (loaded) {
                return;
            }
            try {
                wait();
            } catch (InterruptedException interruptedexception) {

            }
        } while (true);
    }

    public final String getContent() {
        synchronized (this) {
            awaitLoaded();
            return (String) map.get("content");
        }
    }

    public final Editor edit() {
        synchronized (this) {
            awaitLoaded();
        }
        return new Editor();
    }


    public final class Editor {

        public final FileStorage storage = FileStorage.this;

        private final Map<String, Object> pending = new HashMap<String, Object>();
        private boolean cleared = false;

        public final Editor putContent(String content) {
            synchronized (this) {
                pending.put("content", content);
                return this;
            }
        }

        public final Commit commit() {
            Commit commit = new Commit();
            synchronized (FileStorage.this) {
                if (pendingWrites > 0) {
                    // While an earlier commit's snapshot may still be waiting to be written, the
                    // map is copied first so this commit's changes never alter that snapshot.
                    map = new HashMap<String, Object>(map);
                }

                // The snapshot is the live map, so the changes applied below become part of it.
                commit.snapshot = map;
                pendingWrites = pendingWrites + 1;

                synchronized (this) {
                    if (cleared) {
                        if (!map.isEmpty()) {
                            commit.changed = true;
                            map.clear();
                        }
                        cleared = false;
                    }

                    Iterator iterator = pending.entrySet().iterator();
                    do {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        Map.Entry entry = (Map.Entry) iterator.next();
                        String key = (String) entry.getKey();
                        Object value = entry.getValue();
                        // A pending value that is this Editor itself marks its key for removal;
                        // removing an absent key counts as no change.
                        if (value == this) {
                            if (!map.containsKey(key)) {
                                continue;
                            }
                            map.remove(key);
                        } else {

                            if (map.containsKey(key)) {
                                Object existing = map.get(key);
                                // An equal value is skipped, so putting "a" over a stored "a"
                                // leaves changed false, and CommitTask writes nothing when the
                                // file exists.
                                if (existing != null && existing.equals(value)) {
                                    continue;
                                }
                            }

                            map.put(key, value);
                        }
                        commit.changed = true;
                    } while (true);
                    pending.clear();
                }
            }
            return commit;
        }

    }


    public static final class Commit {

        public final CountDownLatch latch;
        public Map<?, ?> snapshot;

        public boolean changed;
        public volatile boolean success;

        /**
         * success is set before countDown, so a thread released from the latch reads the final
         * result.
         */
        public final void setResult(boolean flag) {
            success = flag;
            latch.countDown();
        }

        private Commit() {
            latch = new CountDownLatch(1);
            success = false;
        }

    }


}
