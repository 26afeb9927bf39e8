/*
 * Passes strings through unchanged, leaves byte arrays untouched, reports the name "NO" and
 * ignores any IV.
 */
package com.aldemex.communications.security;

/**
 * No encryption, just a pass through
 * @see EncryptionCodec
 */
public class NoEncryptionCodec implements EncryptionCodec {

	public String encrypt(String text) throws Exception { return text; }
	public String decrypt(String text) throws Exception { return text; }
	public String getCipherName() {
		return "NO";
	}
	public void setIVFromString(String token) {
	}

	@Override
	public void decrypt(byte[] item) {
	}
	@Override
	public void encrypt(byte[] item) {
	}

}
