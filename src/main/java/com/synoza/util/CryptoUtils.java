package com.synoza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

	/**
	 * AES/CBC/PKCS5Padding over the whole file; the key is the secret's bytes (16, 24 or 32). The input is
	 * read completely before the output is written, so in and out may be the same file.
	 */
	public static void doCryptoInAES(int cipherMode, String key, File in, File out, byte[] iv) throws GeneralSecurityException, IOException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(cipherMode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv));
		byte[] result = cipher.doFinal(OperationFileHelper.readBytes(new FileInputStream(in)));
		FileOutputStream os = new FileOutputStream(out);
		try {
			os.write(result);
		} finally {
			os.close();
		}
	}
}
