package AcsCommon;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 2-key Triple DES in CBC mode, without padding
 */
public class Chain3DES {

	/**
	 * Creates the key K1 K2 K1 out of the 16 bytes K1 K2
	 * @param key 16 bytes key
	 * @return {SecretKey} DESede key
	 */
	public static SecretKey createKey(byte[] key) {
		byte[] keyBytes = new byte[24];
		System.arraycopy(key, 0, keyBytes, 0, 16);
		System.arraycopy(key, 0, keyBytes, 16, 8);

		return new SecretKeySpec(keyBytes, "DESede");
	}

	public static byte[] encrypt(byte[] data, IvParameterSpec iv, SecretKey key) throws Exception {
		return run(Cipher.ENCRYPT_MODE, data, iv, key);
	}

	public static byte[] decrypt(byte[] data, IvParameterSpec iv, SecretKey key) throws Exception {
		return run(Cipher.DECRYPT_MODE, data, iv, key);
	}

	private static byte[] run(int mode, byte[] data, IvParameterSpec iv, SecretKey key) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(mode, key, iv);

		return cipher.doFinal(data);
	}
}
