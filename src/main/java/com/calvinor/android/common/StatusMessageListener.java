/*
 * Callback with one method that is handed a StatusMessage.
 */
package com.calvinor.android.common;

public interface StatusMessageListener {
	void onStatusMessage(StatusMessage sm);
}
