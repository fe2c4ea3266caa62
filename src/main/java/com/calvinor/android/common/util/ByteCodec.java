package com.calvinor.android.common.util;

import android.util.Base64;

/**
 * Reads back the text StringCodec wrote.
 */
public final class ByteCodec {

	public static byte[] decode(byte[] text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}
}
