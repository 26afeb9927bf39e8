package com.aldemex.communications.security;

import com.aldemex.communications.util.Base64;

import java.nio.charset.Charset;

/**
 * A EncryptionCodec that uses simple xor
 * @see EncryptionCodec
 */
public class StringXORCharCodec implements EncryptionCodec {
	
	protected String basemask = "FABA";
	protected String tmpmask = "";
	protected String xormask = "FABA";
	
	/**
	 * Constructor
	 */
	public StringXORCharCodec() {		
	}
	/**
	 * Constructor
	 * @param mask The string mask to use
	 */
	public StringXORCharCodec(String mask) {
		setKeys(mask, "");
	}

	/**
	 * Set the keys
	 * @param base The base key
	 * @param tmp The temp key
	 */
	protected void setKeys(String base, String tmp) {
		basemask = base;
		tmpmask = tmp;
		xormask = base + tmp;
	}
		
	@Override
	public String getCipherName() {
		return "XOR";
	}
	
	/**
	 * Encode the Xor key
	 * @param item The object to encode
	 * @return the encoded object
	 */
	protected String encodeXorKey(String item) {
		if(item == null || "".equals(item)) {
			return item;
		}
		int xorLength = xormask.length();
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < item.length(); i++) {
			char c = item.charAt(i);
			char nc = (char)(c ^ xormask.charAt(i%xorLength));
			buff.append(nc);
		}

		item =  buff.toString();
		return item;
	}

	/**
	 * Encode the byte array in place
	 * @param item The bytes to encode
	 */
	protected void encodeXorKey(byte[] item) {
		if(item == null) {
			return;
		}
		int xorLength = xormask.length();
		for (int i = 0; i < item.length; i++) {
			byte c = item[i];
			int nc = c ^ (byte) xormask.charAt(i%xorLength);
			item[i] = (byte)nc;
		}
	}
	
	@Override
	public void decrypt(byte[] item) {
		encodeXorKey(item);
	}
	@Override
	public void encrypt(byte[] item) {		
		encodeXorKey(item);
	}
	

	@Override
	public String decrypt(String text) {
		String s;
		try {
			byte[] v = Base64.decode(text);
			s = encodeXorKey(new String(v, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			s = "";
		}
		return s;		
	}
	@Override
	public String encrypt(final String text) {
		String v = encodeXorKey(text);
		byte[] buffer = v.getBytes(Charset.forName("UTF-8"));
		String dec = Base64.encodeBytes(  buffer );
		return dec;
	}

	@Override
	public void setIVFromString(final String token) {
		setKeys(basemask, token);
	}

}
