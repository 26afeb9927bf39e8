/*
 * XORs each char of a string with the mask char at the same index modulo the mask length. encrypt
 * and decrypt make the same call. The byte-array methods and setIVFromString do nothing.
 */
package com.aldemex.communications.security;

/**
 * A EncryptionCodec that uses simple xor
 * @see EncryptionCodec
 */
public class StringXORCodec implements EncryptionCodec {
	
	protected String xormask = "FABA";
	
	/**
	 * Constructor
	 */
	public StringXORCodec() {		
	}
	/**
	 * Constructor
	 * @param mask The string mask to use
	 */
	public StringXORCodec(String mask) {
		xormask = mask;
	}

	public String getCipherName() {
		return "XOR";
	}
	
	protected String encodeXorKey(final String item) {
		if(item == null || "".equals(item)) {
			return item;
		}
		int xorLength = xormask.length();
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < item.length(); i++) {
			char c = item.charAt(i);
			// The int result is appended as decimal digits: 'A' (65) ^ 'F' (70) = 7 gives "7".
			buff.append(c ^ xormask.charAt(i%xorLength));
		}

		return buff.toString();
	}
	
	public String decrypt(String text) {
		return encodeXorKey(text);
	}
	public String encrypt(final String text) {		
		return encodeXorKey(text);
	}

	public void setIVFromString(final String token) {
	}
	public void decrypt(byte[] item) {
	}
	public void encrypt(byte[] item) {		
	}

}
