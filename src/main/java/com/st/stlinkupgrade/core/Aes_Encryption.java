package com.st.stlinkupgrade.core;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in ECB mode, used for the firmware files and the DFU transfers
 */
public class Aes_Encryption
{
	/**
	 * One byte a character; characters past 16 are dropped.
	 */
	public static void StrKeyToByteChar(String key, byte[] keyBytes)
	{
		for (int i = 0; (i < key.length()) && (i < 16); i++) {
			keyBytes[i] = (byte) key.charAt(i);
		}
	}

	public static void STlinkPCaes_Encry_Api(byte[] in, byte[] out, byte[] key, int length)
	{
		Run(Cipher.ENCRYPT_MODE, in, out, key, length);
	}

	public static void STlinkPCaes_Decry_Api(byte[] in, byte[] out, byte[] key, int length)
	{
		Run(Cipher.DECRYPT_MODE, in, out, key, length);
	}

	/**
	 * Runs over the whole 16-byte blocks of the first length bytes; a shorter tail is copied as it is.
	 */
	protected static void Run(int mode, byte[] in, byte[] out, byte[] key, int length)
	{
		int wholeBlocks = length - (length % 16);

		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			cipher.doFinal(in, 0, wholeBlocks, out, 0);
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
		System.arraycopy(in, wholeBlocks, out, wholeBlocks, length - wholeBlocks);
	}
}
