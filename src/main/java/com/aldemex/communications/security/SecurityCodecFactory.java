package com.aldemex.communications.security;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.util.MD5Util;

import java.security.Provider;
import java.security.Security;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Factory used to create EncryptionCodec instances
 */
public class SecurityCodecFactory {

    public static final String __CIPHER_NAME_DES = "DES";
    public static final String __CIPHER_NAME_AES = "AES";
    public static final String __CIPHER_NAME_BLOWFISH = "BF";
    public static final String __CIPHER_NAME_XOR = "XOR";
    public static final String __CIPHER_NAME_NONE = "NO";
    
    // A cache of the ciphers supported on this device
    public static HashSet<String> _ciphers = null;
    /**
     * Get a suitable cipher
     * @param ctx Communications context
     * @return a EncryptionCodec
     */
    public static EncryptionCodec getSuitableCodecInstance(CommunicationsContext ctx) {
        String keySeed = ctx.getAppName() + "_"+ctx.getDeviceId();
        String internalKey = MD5Util.md5Hash(keySeed);
        EncryptionCodec result = getSuitableCodecInstance(internalKey);
        return result;
    }

    /**
     * Get a suitable codec instance
     * @param internalKey The base 32 Initliazation Vector
     * @return an EncryptionCodec
     */
    public static EncryptionCodec getSuitableCodecInstance(String internalKey) {

        String key8B = internalKey.substring(0, 8);
        String key24B = internalKey.substring(8);
        return getSuitableCodecInstance(key24B,key8B);
    }

    /**
     * Get a Suitable codec instance
     *
     * @param key8B  The 8 character Initialization Vector
     * @param key24B The base 24 password
     * @return a EncryptionCodec
     */
    public static EncryptionCodec getSuitableCodecInstance(String key8B, String key24B) {

        EncryptionCodec result = null;
        if (getCiphers().contains("BLOWFISH")) {
            result = new BlowfishCodec(key24B,key8B);
        } else {
            result = new StringXORCharCodec(key24B);
        }
        return result;

    }

    /**
     * Do we support Blowfish?
     * @return true if BLowfish is supported
     */
    public static boolean supportsBlowfish() {
    	return getCiphers().contains("BLOWFISH");
    }
    /**
     * Do we support DESede?
     * @return true if DESede is supported
     */
    public static boolean supportsDESede() {
    	return getCiphers().contains("DESEDE");
    }
    
    
    /**
    * Get the Ciphers available on this platform
    *  
    * @return Set of ciphers
    */
   public synchronized static HashSet<String> getCiphers()  {
    	if(_ciphers == null) {
    		Provider[] providers = Security.getProviders();
    		HashSet<String> ciphers = new HashSet<String>();
    		for (int i = 0; i != providers.length; i++) {
    			for (Iterator<Object> it = providers[i].keySet().iterator(); it.hasNext();) {
    				String entry = (String) it.next();
    				if (entry.startsWith("Cipher.")) {
    					String alg = entry.substring("Cipher.".length());
    					alg = alg.toUpperCase();
    					ciphers.add(alg);
    				}
    			}
    		}
    		_ciphers = ciphers;
    	}
    	return _ciphers;
    }    
}
