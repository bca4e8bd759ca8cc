/*
 * Hex-encodes the MD5 digest of a string's UTF-8 bytes.
 */
package com.zenromex.tool.encryption;

import java.security.MessageDigest;

/**
 * MD5摘要
 */
public class MD5 {

	/** 返回字符串UTF-8字节的MD5，32位小写十六进制 */
	public static String digest(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking with 0xff stops negative bytes from sign-extending, and %02x pads, so
				// byte 0x0a gives "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
