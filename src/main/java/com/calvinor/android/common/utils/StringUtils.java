package com.calvinor.android.common.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
	public static boolean isBlank(String str) {
		boolean ret = false;
		
		// Both null and whitespace-only strings count as blank.
		if (str == null || str.trim().length() == 0) {
			ret = true;
		}
		
		return ret;
	}
	
	public static String md5(String s) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
		digest.reset();
		digest.update(s.getBytes("UTF-8"));
		byte[] a = digest.digest();
		// Signum 1 reads the digest as a positive number. toString(16) drops leading zeros, and
		// the loop below adds them back, so the result always has 32 hex digits.
		String h = (new BigInteger(1, a)).toString(16);
		while (h.length() < 32) {
			h = "0" + h;
		}
		return h;
	}
}
