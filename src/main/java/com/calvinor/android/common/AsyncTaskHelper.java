/*
 * Runs the given AsyncTask on the shared thread-pool executor, so tasks can run in parallel, and
 * passes no parameters.
 */
package com.calvinor.android.common;

import android.os.AsyncTask;

public class AsyncTaskHelper extends AsyncTaskHelperInterface {

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public final void executeOnThreadPool(AsyncTask asyncTask) {
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
    }

}
