package com.rendavia.mytv;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the stored channel file: Base64 of AES/ECB/PKCS5Padding ciphertext, with the key's
 * bytes as the AES key, UTF-8 text out.
 */
public class AES {

	public static String Decrypt(String src, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return new String(cipher.doFinal(Base64.decode(src, Base64.DEFAULT)), "UTF-8");
	}
}
