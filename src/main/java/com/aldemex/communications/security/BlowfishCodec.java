package com.aldemex.communications.security;

import com.aldemex.communications.util.Base64;
import com.aldemex.communications.util.Base64Coder;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A EncryptionCodec that uses the BlowFish algorithm
 * @see EncryptionCodec
 */
public class BlowfishCodec implements EncryptionCodec {
    protected String key24yte = "DEFAULT_KEY_PLACEHOLDER";
    protected Cipher encrypter;
    protected Cipher decrypter;
    protected Cipher cipherIn;
    protected Cipher cipherOut;

    String algorithm = "DESede";
    String transformation = "DESede/CBC/PKCS5Padding";

    protected StringXORCodec xorUtil = new StringXORCodec("FABA");

    protected byte[] initVect = new byte[8];

    /**
     * Constructor
     */
    public BlowfishCodec() {
        key24yte = "DEFAULT_KEY_PLACEHOLDER";
        initAlgorithms();
    }

    /**
     * constructor
     *
     * @param key24b The 24 characater password to use
     */
    public BlowfishCodec(String key24b) {
        key24yte = key24b;
        initAlgorithms();
    }

    /**
     * constructor
     *
     * @param key24b The 24 characater password to use
     * @param iv     the 8 character Initialization Vector
     */
    public BlowfishCodec(String key24b,String iv) {
        key24yte = key24b;
        setIVFromString(iv);
    }

    @Override
    public String getCipherName() {
        return "BF";
    }

    /**
     * encode hte passkey
     *
     * @param item password
     * @return password string
     */
    public String encodeXorKey(final String item) {
        return xorUtil.encrypt(item);
    }

    /**
     * Initialize the algorithm
     */
    protected void initAlgorithms() {
        for (int i = 0; i < 8; ++i) {
            initVect[i] = (byte) i;
        }
        generateCipher();
    }
    
    /**
     * Initialize the decryption cipher
     * @param secretKey the Secret Key
     * @throws Exception if an error occurs
     */
    protected void initCipherIn(SecretKey secretKey) throws Exception{
        cipherIn = Cipher.getInstance("Blowfish/CBC/NoPadding");
        cipherIn.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(initVect));
    }

    /**
     * Generate the ciphers
     */
    protected void generateCipher()  {
        try {
            String msg = key24yte;
            SecretKey secretKey = new SecretKeySpec(msg.getBytes(), "Blowfish");
            
            cipherOut = Cipher.getInstance("Blowfish/CBC/NoPadding");            
            cipherOut.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(
                    initVect));
            initCipherIn(secretKey);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Set the IV from a string
     * @param token The IV
     */
    @Override
    public void setIVFromString(String token) {
        if(token != null && token.length()>=8) {
            for (int i = 0; i < 8; ++i) {
               initVect[i] = (byte)token.charAt(i);
            }
            generateCipher();
        } else {
            initAlgorithms();
        }
        
    }

    @Override
    public String encrypt(String text) throws Exception {
        if (text == null || "".equals(text)) {
            return text;
        } 
    	byte[] input = getPaddedByteArray(text.getBytes("UTF-8"), 8);
        byte[] encrypted = cipherOut.doFinal(input);
        char[] b64Encrypted = Base64Coder.encode(encrypted);               
        String str = new String(b64Encrypted);
        return str;
    }

    @Override
    synchronized public String decrypt(String text) throws Exception {
        if (text == null || "".equals(text)) {
            return text;
        }

        byte[] input = Base64.decode(text);
        byte[] decrypted;
        try {
        	decrypted = cipherIn.doFinal(input);
        } catch (IllegalStateException e) {
        	// cipher not usable: rebuild it and try again
        	generateCipher();        	
        	decrypted = cipherIn.doFinal(input);
        }        
        int len = decrypted.length;
        int i = 0;
        // find the end of the text before the zero padding
        while (decrypted[i] != 0 && ++i < len) {
        }
        String str = new String(decrypted, 0, i, "UTF-8");
        return str;
    }

    /**
     * get Padded Array
     */
    public byte[] getPaddedByteArray(byte[] input, int blockSize) {
        int len = input.length;
        int pad = len % blockSize;
        if (pad > 0) {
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
