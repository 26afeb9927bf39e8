/*
 * Checks that each EncryptionCodec restores the text it encrypted, that the XOR codec works in
 * place on byte arrays, and that SecurityCodecFactory chooses Blowfish while its cipher set holds
 * it and XOR when the set is empty. TEXT mixes separators with non-ASCII letters, so a round trip
 * must keep characters that take more than one byte.
 */
package com.aldemex.communications.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.aldemex.communications.context.CommunicationsContext;

import java.util.HashSet;

import org.junit.Test;

public class SecurityCodecTest {

	static final String TEXT = "VC|7|120|config>EC|8|ñandú";

	/**
	 * Also requires the ciphertext to differ from TEXT, so a codec that returns its input fails
	 * here; that is why NoEncryptionCodec is checked on its own below.
	 */
	static void assertRoundTrip(EncryptionCodec codec) throws Exception {
		String encrypted = codec.encrypt(TEXT);
		assertNotEquals(TEXT, encrypted);
		assertEquals(TEXT, codec.decrypt(encrypted));
	}

	@Test
	public void eachCodecDecryptsWhatItEncrypts() throws Exception {
		BlowfishCodec blowfish = new BlowfishCodec("0123456789abcdef01234567", "12345678");
		assertRoundTrip(blowfish);
		// Changing the IV on an existing instance must still let that instance decrypt what it
		// encrypts.
		blowfish.setIVFromString("abcdefgh");
		assertRoundTrip(blowfish);
		assertRoundTrip(new DESCodec("0123456789abcdef01234567"));
		assertRoundTrip(new DESCodec());
		assertRoundTrip(new StringXORCharCodec("KEY"));
		NoEncryptionCodec none = new NoEncryptionCodec();
		assertEquals(TEXT, none.decrypt(none.encrypt(TEXT)));
	}

	@Test
	public void xorCodecEncodesBytesInPlace() {
		StringXORCharCodec codec = new StringXORCharCodec("KEY");
		byte[] data = "payload".getBytes();
		// The return value is ignored on purpose: the test checks that the array passed in was
		// changed in place and then restored.
		codec.encrypt(data);
		assertNotEquals("payload", new String(data));
		codec.decrypt(data);
		assertEquals("payload", new String(data));
	}

	@Test
	public void factoryPicksBlowfishWhenThePlatformHasItElseXor() throws Exception {
		CommunicationsContext ctx = new CommunicationsContext("APP", "DEVICE");
		EncryptionCodec codec = SecurityCodecFactory.getSuitableCodecInstance(ctx);
		assertEquals("BF", codec.getCipherName());
		assertTrue(SecurityCodecFactory.supportsBlowfish());
		// the same context gives the same key
		assertEquals(TEXT, SecurityCodecFactory.getSuitableCodecInstance(ctx).decrypt(codec.encrypt(TEXT)));

		// Replacing _ciphers with an empty set makes the factory see a platform without Blowfish;
		// the finally block puts the real set back so later tests are unaffected.
		HashSet<String> saved = SecurityCodecFactory.getCiphers();
		SecurityCodecFactory._ciphers = new HashSet<String>();
		try {
			codec = SecurityCodecFactory.getSuitableCodecInstance(ctx);
			assertEquals("XOR", codec.getCipherName());
			assertRoundTrip(codec);
		} finally {
			SecurityCodecFactory._ciphers = saved;
		}
	}
}
