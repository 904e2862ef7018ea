// Stand-in for the framework's AES encryption: AES-GCM with a key derived from the password
// (SHA-256, first 16 bytes); output is Base64 of the 12-byte IV followed by the cipher text.
// A wrong password fails the GCM tag check (a BadPaddingException).
package com.dranenex.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryption implements Encryption {

	private static final int IV_LENGTH = 12;

	@Override
	public String encryptStr(String text, String password) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.getEncoder().encodeToString(out);
	}

	@Override
	public String decryptStr(String text, String password) throws Exception {
		byte[] data = Base64.getDecoder().decode(text.trim());
		if (data.length <= IV_LENGTH) {
			throw new IllegalArgumentException("密文太短");
		}
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, password, Arrays.copyOf(data, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String password, byte[] iv) throws Exception {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
