package com.calvinor.android.common;

import android.app.IntentService;

/**
 * A service that handles each start intent in onHandleIntent on its own worker thread.
 */
public abstract class AsyncService extends IntentService {

	public AsyncService() {
		super("AsyncService");
	}
}
