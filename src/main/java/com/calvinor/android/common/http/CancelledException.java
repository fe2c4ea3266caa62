package com.calvinor.android.common.http;

/**
 * <p>
 * Thrown when the current thread was interrupted during a request.
 * </p>
 *
 */
@SuppressWarnings("serial")
public class CancelledException extends Exception {
}
