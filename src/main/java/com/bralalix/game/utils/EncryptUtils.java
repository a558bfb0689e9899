/*
 * Hashes text to MD5 hex.
 */
package com.bralalix.game.utils;

import java.math.BigInteger;
import java.security.MessageDigest;

public class EncryptUtils {
	/**
	 * 小写十六进制的MD5
	 */
	public static String getMD5(String content) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
			// %032x zero-pads, so a digest starting with zero bits still gives 32 hex characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
