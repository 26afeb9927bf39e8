package com.aldemex.communications.security;

/**
 * Encryption
 */
public interface EncryptionCodec {
	/**
	 * encrypt byte array
	 * @param item to encrypt
	 */
	public void encrypt(byte[] item);
	/**
	 * decrypt byte array
	 * @param item to decrypt
	 */
	public void decrypt(byte[] item);
	
	/**
	 * encrypt a string
	 * @param original  string
	 * @return encrypted string
	 * @throws Exception if a error occurs
	 */
	public String encrypt(String original) throws Exception;
	/**
	 * decrypt a string
	 * @param cipherText string
	 * @return decrypted string
	 * @throws Exception if a error occurs
	 */
	public String decrypt(String cipherText) throws Exception;

	/**
	 * get the cipher name
	 * @return cipher name
	 */
	public String getCipherName();

	/**
	 * Set the Initialization vector
	 * @param iv to user for ciphers
	 */
	public void setIVFromString(String iv);
}
