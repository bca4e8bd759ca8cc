/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, using the UTF-8 bytes of
 * the fixed 16-character key. Ciphertext travels as Base64 text. Both methods return null instead
 * of throwing when anything fails, so callers must check for null.
 */
package com.zenromex.tool.encryption;

import android.util.Base64;

import com.zenromex.tool.unit.LogUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES {
	public static final String TAG = "AES";
	public final static String sKey = "YOUR_16_CHAR_KEY";

	// 加密
	public static String Encrypt(String sSrc) {
		String sEncrypted = null;
		try {
			if (sKey == null) {
				System.out.print("Key为空null");
				sEncrypted = null;
			} else if (sKey.length() == 16) {
				// 判断Key是否为16位
				byte[] raw = sKey.getBytes("utf-8");
				// A 16-byte key selects AES-128; the length check above counts characters, which
				// equals bytes only for ASCII keys.
				SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
				byte[] encrypted = cipher.doFinal(sSrc.getBytes("utf-8"));

				// Base64.DEFAULT wraps long output with line breaks; Decrypt decodes with the same
				// flag, so round trips match.
				sEncrypted = Base64.encodeToString(encrypted, Base64.DEFAULT);// 此处使用BASE64做转码功能
			}

		} catch (Exception e) {
			LogUtil.e(TAG, "===加密异常");

		}
		return sEncrypted;

	}

	// 解密
	public static String Decrypt(String sSrc) throws Exception {
		String redata = null;
		try {
			// 判断Key是否正确
			if (sKey == null) {
				System.out.print("Key为空null");
				redata = null;
			}
			// 判断Key是否为16位
			else if (sKey.length() != 16) {
				System.out.print("Key长度不是16位");
				redata = null;
			} else {
				byte[] raw = sKey.getBytes("utf-8");
				SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);
				byte[] encrypted = Base64.decode(sSrc, Base64.DEFAULT);// 此处使用BASE64做转码功能
				try {
					// A wrong key or altered ciphertext usually fails the padding check here and
					// yields null.
					byte[] original = cipher.doFinal(encrypted);
					redata = new String(original, "utf-8");
				} catch (Exception e) {
					System.out.println(e.toString());
					redata = null;
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "===解密异常");
			redata = null;
		}
		return redata;
	}
}
