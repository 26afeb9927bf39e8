/*
 * Encrypts and decrypts strings with Triple DES in CBC mode, without cipher padding. Each
 * constructor sets the key string and then calls initAlgorithms, which builds one encrypting and
 * one decrypting Cipher that every later call reuses. encrypt zero-pads the UTF-8 bytes to a
 * multiple of 8, encrypts them and Base64-encodes the result. decrypt reverses these steps and
 * cuts the text at the first zero byte. setIVFromString does nothing, so the IV set when the
 * ciphers are built stays fixed.
 */
package com.aldemex.communications.security;

import com.aldemex.communications.util.Base64Coder;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A EncryptionCodec that uses the DES algorithm
 * @see EncryptionCodec
 */
public class DESCodec implements EncryptionCodec {

	protected String key24yte = "DEFAULT_KEY_PLACEHOLDER_";
	protected Cipher encrypter;
	protected Cipher decrypter;

	String algorithm = "DESede";
	String transformation = "DESede/CBC/PKCS5Padding";

	protected String xormask = "FABA";
	/**
	 * Constructor
	 */
	public DESCodec() {
		key24yte = "DEFAULT_KEY_PLACEHOLDER_";
		initAlgorithms();
	}
	/**
	 * Constructor
	 * @param key24b: String base 8 password
	 */
	public DESCodec(String key24b) {
		key24yte = key24b;
		initAlgorithms();
	}

	@Override
	public void setIVFromString(String token) {
	}


	@Override
	public String getCipherName() {
		return "DES";
	}

	/**
	 * encode password
	 * @param item password to encode
	 * @return encoded password
	 */
	public String encodeXorKey(final String item) {
		int xorLength = xormask.length();
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < item.length(); i++) {
			char c = item.charAt(i);
			// XOR of two chars gives an int, so append writes its decimal digits: 'A' (65) with
			// mask 'F' (70) gives 7, appended as "7".
			buff.append(c ^ xormask.charAt(i%xorLength));
		}
		return buff.toString();
	}

	/**
	 * Initialize Encryption Algorithm
	 */
	protected void initAlgorithms() {
		try {
            String desKey =key24yte;
            String ivKey = "12345678";

            String algorithm = "DESede";
            // With NoPadding, doFinal rejects input whose length is not a multiple of 8, which is
            // why encrypt pads the bytes first.
            String transformation = "DESede/CBC/NoPadding";
            byte[] keyValue = desKey.getBytes("UTF-8");
            byte[] ivValue = ivKey.getBytes("UTF-8");
            
            // DESedeKeySpec uses the first 24 key bytes and throws if there are fewer; any failure
            // in this block is only printed, and the ciphers stay unset.
            DESedeKeySpec keySpec = new DESedeKeySpec(keyValue);
            IvParameterSpec iv = new IvParameterSpec(ivValue);

            SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
            SecretKey key = factory.generateSecret(keySpec);
            encrypter = Cipher.getInstance(transformation);
            encrypter.init(Cipher.ENCRYPT_MODE, key, iv);
            decrypter = Cipher.getInstance(transformation);
            decrypter.init(Cipher.DECRYPT_MODE, key, iv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String encrypt(String text) throws Exception {
		// Null, empty and all-whitespace input is returned as it is, without encryption.
		if (text == null || "".equals(text.trim())) {
			return text;
		}
		byte[] input = getPaddedByteArray(text.getBytes("UTF-8"), 8);
		// doFinal resets the cipher to its initial IV, so equal plaintexts give equal ciphertexts.
		byte[] encrypted = encrypter.doFinal(input);
		char[] b64Encrypted = Base64Coder.encode(encrypted);

		String str = new String(b64Encrypted);
		
		System.err.println(" B64:" + str);
		return str;
	}

	@Override
	public String decrypt(String text) throws Exception {
		if (text == null || "".equals(text.trim())) {
			return text;
		}
		
		byte[] input = Base64Coder.decode(text);		             
		byte[] decrypted = decrypter.doFinal(input);
		int len = decrypted.length;
		int i = 0;
		// find the end of the text before the zero padding
		while (decrypted[i] != 0 && ++i < len) {
		}
		// If there is no zero byte, i reaches len and the whole buffer is used; a text that
		// contains a zero char is cut short at that point.
		String str = new String(decrypted, 0, i, "UTF-8");
		return str;
	}

	/**
	 * get PAdded byte array
	 * @param input input byte array
	 * @param blockSize size if array
	 * @return padded array
	 */
	public byte[] getPaddedByteArray(byte[] input, int blockSize) {
		int len = input.length;
		int pad = len % blockSize;
		if (pad > 0) {
			// Example: 13 bytes with a block size of 8 leave 5, so 3 zero bytes are added to make
			// 16; an exact multiple returns the same array.
			pad = blockSize - pad;
			byte[] paddedInput = new byte[len + pad];
			int i = 0;
			for (; i < len; ++i) {
				paddedInput[i] = input[i];
			}
			for (i = 0; i < pad; ++i) {
				paddedInput[len + i] = 0;
			}
			input = paddedInput;
		}
		return input;

	}

	@Override
	public void decrypt(byte[] item) {
	}
	@Override
	public void encrypt(byte[] item) {
	}
}
