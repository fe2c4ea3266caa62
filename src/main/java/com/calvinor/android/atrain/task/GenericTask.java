/*
 * Base background task that reports its lifecycle to a Handler: message 0 before running, then 1
 * with the result, or -1 when the result is null. Subclasses supply doInBackground and fill the
 * protected handler, context and client fields in their constructors. Calling detach clears the
 * handler, so later callbacks send nothing.
 */
package com.calvinor.android.atrain.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.calvinor.android.common.http.MyHttpClient;

public abstract class GenericTask extends AsyncTask<Object, Integer, Object> {
	
	protected Handler handler;
	protected Context context;
	protected MyHttpClient httpClient;
	
	String tag = "ATrain";
	
	/**
	 * Sends message 11748 only when the first progress value is exactly 50 and a handler is
	 * attached. All other progress values are ignored.
	 */
	@Override
    protected void onProgressUpdate(Object[] values) {
		Integer[] progresses = (Integer[]) values;
        super.onProgressUpdate(progresses);
        if (progresses != null && progresses.length > 0 && progresses[0].intValue() == 50 && handler != null) {
        	handler.sendEmptyMessage(11748);
        } 
    }
	
	/**
	 * Clearing the handler before cancelling means any callback that still runs sends no message.
	 * cancel(true) may interrupt the worker thread, and any exception it throws is ignored.
	 */
	public final void detach() {
        handler = null;
        try {
        	this.cancel(true);
		} catch (Exception e) {}
    }
	
	@Override
    protected void onPostExecute(Object result) {
        if (handler != null) {
        	if (result == null) {
        		handler.sendEmptyMessage(-1);
        	} else {
	        	Message msg = handler.obtainMessage(1, result);
		        handler.sendMessage(msg);
        	}
        }
    }
	
	@Override
    protected void onPreExecute() {
        if (handler != null) {
        	handler.sendEmptyMessage(0);
        }
    }
}
