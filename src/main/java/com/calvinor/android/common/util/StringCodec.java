package com.calvinor.android.common.util;

import android.util.Base64;

/**
 * Turns bytes into text that can be stored in preferences; ByteCodec turns it back.
 */
public final class StringCodec {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
