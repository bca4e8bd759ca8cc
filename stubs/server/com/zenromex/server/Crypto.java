/*
 * Part of the backend stand-in: the AES the app's server calls use (AES/ECB/PKCS5Padding with the
 * app's key, text in Base64), so that the server reads what the app encrypts and the reverse.
 */
package com.zenromex.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	/** The same key as com.zenromex.tool.encryption.AES. */
	static final String KEY = "YOUR_16_CHAR_KEY";

	public static String enc(Object plain) {
		if (plain == null)
			return null;
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
			return Base64.getEncoder().encodeToString(c.doFinal(String.valueOf(plain).getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Decrypts a value the app sent; null or JSON null stays null. */
	public static String dec(Object cipher) {
		if (cipher == null || "null".equals(String.valueOf(cipher)))
			return null;
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
			byte[] raw = Base64.getDecoder().decode(String.valueOf(cipher).replaceAll("\\s", ""));
			return new String(c.doFinal(raw), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("not encrypted with the app's key: " + cipher);
		}
	}
}
