/*
 * Reads a whole stream into a string as UTF-8 and closes it afterwards; closeQuietly is the shared
 * close helper that skips null and ignores IOException.
 */
package com.calvinor.android.common.utils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IOUtils {
	public static String readStream(InputStream inputSteam) throws IOException {
		return readStreamWithCharset(inputSteam, "utf-8");
	}
	
	private static String readStreamWithCharset(InputStream inputSteam, String charsetName) throws IOException {
		String ret = "";
		BufferedReader buffreader = new BufferedReader(new InputStreamReader(inputSteam, charsetName));
		StringBuilder b = new StringBuilder();
		String line = null;

		try {
			while ((line = buffreader.readLine()) != null) {
				// Lines are rejoined with \n, so a non-empty result ends with a newline and \r\n
				// endings become \n.
				b.append(line + "\n");
			}
		} finally {
			// The caller's stream is closed here, whether the read completed or failed.
			closeQuietly(inputSteam);
		}
		ret = b.toString();
		
		return ret;
	}
		
	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// ignore
		}
	}
}
