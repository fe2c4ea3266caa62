/*
 * Fetches station metadata from the configured server at most once per hour per process and saves
 * the response into the "stations" store. The disk write is scheduled on the QueuedWork executor.
 * The static lastSyncTime is shared by every instance and starts at zero, so the first intent
 * always fetches.
 */
package com.calvinor.android.atrain.service;

import android.content.Intent;

import com.calvinor.android.atrain.AppHelper;
import com.calvinor.android.atrain.Application;
import com.calvinor.android.common.AsyncService;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.storage.AwaitCommitRunnable;
import com.calvinor.android.common.storage.CommitTask;
import com.calvinor.android.common.storage.QueuedWork;
import com.calvinor.android.common.storage.FileStorage;
import com.calvinor.android.common.storage.RunAndRemoveRunnable;

public class StationsMetaDataService extends AsyncService {

    public static String metaStationsPath = "/train_query_meta_stations";

    static long lastSyncTime = 0L;

    @Override
    protected void onHandleIntent(Intent intent) {

        // Sync at most once an hour
        if (System.currentTimeMillis() - lastSyncTime < 3600000L) {
            return;
        }

        // This is set before the fetch, so a fetch that returns null still blocks retries for the
        // next hour.
        lastSyncTime = System.currentTimeMillis();

        Application app = (Application) getApplicationContext();
        HttpClient httpClient = HttpClient.getInstance(app, "chc");
        String result = httpClient.fetchUrl(app.serverConfig.host + metaStationsPath);

        if (result != null) {
            // Store the downloaded stations and write them to disk in the background
            FileStorage.Editor edit = app.getStore("stations").edit();
            edit.putContent(result);
            FileStorage.Commit commit = edit.commit();
            AwaitCommitRunnable commitListener = new AwaitCommitRunnable(edit, commit);
            // The listener is queued before the write task reaches the executor and is also handed
            // to afterCommit. The change notification below is sent after scheduling, not after
            // the write is known to be finished.
            QueuedWork.add(commitListener);
            RunAndRemoveRunnable afterCommit = new RunAndRemoveRunnable(edit, commitListener);
            FileStorage storage = edit.storage;
            CommitTask fileCommitTask = new CommitTask(storage, commit, afterCommit);
            QueuedWork.getExecutor().execute(fileCommitTask);

            AppHelper.getInstance(this).notifyStationsChanged(this);
        }

    }
}
