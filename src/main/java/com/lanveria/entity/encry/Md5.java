/*
 * Hashes a string's UTF-8 bytes with MD5 and writes each of the 16 digest bytes as two hex
 * characters.
 */
package com.lanveria.entity.encry;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要，结果为32位小写十六进制字符串
 */
public class Md5 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String hash(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// The mask drops the sign bits a negative byte carries through the shift: for
				// (byte) 0xA5, b >> 4 is -6, masked to 10, giving 'a', then b & 0x0f gives '5'.
				sb.append(HEX[(b >> 4) & 0x0f]);
				sb.append(HEX[b & 0x0f]);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are both required on every Java platform, so these checked exceptions
			// are rethrown unchecked.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
