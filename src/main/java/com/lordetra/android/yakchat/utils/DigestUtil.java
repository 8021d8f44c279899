/*
 * Hashing helper that turns a string into its MD5 digest as hex text.
 */
package com.lordetra.android.yakchat.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digest helpers.
 */
public final class DigestUtil {

	private DigestUtil() {
	}

	/**
	 * MD5 of the UTF-8 bytes of data as 32 lowercase hex characters.
	 */
	public static String md5Hex(String data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// High nibble first; the mask drops sign extension, so byte 0xA3 (-93) gives 'a'
				// then '3'.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are required on every Java platform, so these wrap checked exceptions
			// that should not occur.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
