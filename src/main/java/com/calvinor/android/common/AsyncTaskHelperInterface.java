/*
 * An abstract hook for starting an AsyncTask on a thread pool.
 */
package com.calvinor.android.common;

import android.os.AsyncTask;

public abstract class AsyncTaskHelperInterface {

    public abstract void executeOnThreadPool(AsyncTask asyncTask);

}
