package com.calvinor.android.common;

import java.io.Serializable;

/**
 * The server's status answer: message, update notice and the newest version. Two messages are
 * equal when their content is, whenever they were fetched.
 */
public final class StatusMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	public String message;
	public String updateMessage;
	public String pageURL;
	public String versionName;
	public String extras;
	public int versionCode;
	public boolean forceUpdate;
	public long updateTime;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StatusMessage)) {
			return false;
		}
		StatusMessage sm = (StatusMessage) o;
		return versionCode == sm.versionCode && forceUpdate == sm.forceUpdate
				&& java.util.Arrays.equals(content(), sm.content());
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(content()) * 31 + versionCode;
	}

	private String[] content() {
		return new String[] { message, updateMessage, pageURL, versionName, extras };
	}
}
