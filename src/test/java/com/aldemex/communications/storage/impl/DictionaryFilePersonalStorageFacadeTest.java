/*
 * Checks that DictionaryFilePersonalStorageFacade stores parameters so that a fresh context and
 * facade on the same device id read them back: strings, ints incremented in place, booleans,
 * deletions, the user id and raw byte data. Each test writes through the context's personal
 * storage and then builds a new facade on a new CommunicationsContext, so the values asserted can
 * only come from files in the temporary folder.
 */
package com.aldemex.communications.storage.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.storage.PersonalStorageFacade;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DictionaryFilePersonalStorageFacadeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("/tmp"));

	@Test
	public void parametersPersistAcrossNewContextsAndFacades() {
		// the plain context keeps its files in /tmp/<device id>
		String deviceId = tmp.getRoot().getName();
		PersonalStorageFacade storage = new CommunicationsContext("APP", deviceId).getPersonalStorage();
		assertNull(storage.getConfigurationParameter("sample"));
		storage.setConfigurationParameter("sample", "value");
		storage.setIntConfigurationParameter("count", 3);
		// 3 plus 2, so the reread facade must return 5.
		storage.incIntConfigurationParameter("count", 2);
		storage.setBoolConfigurationParameter("flag", true);
		storage.setConfigurationParameter("gone", "x");
		// Deleting a parameter must remove it from the file, so after a reload it is not even
		// defined.
		storage.deleteConfigurationParameter("gone");
		// The user id is expected to equal the device id given to the context.
		assertEquals(deviceId, storage.getUserId());

		DictionaryFilePersonalStorageFacade reread = new DictionaryFilePersonalStorageFacade(new CommunicationsContext("APP", deviceId));
		assertEquals("value", reread.getConfigurationParameter("sample"));
		assertEquals(5, reread.getIntConfigurationParameter("count"));
		assertTrue(reread.getBoolConfigurationParameter("flag"));
		assertFalse(reread.isDefinedParameter("gone"));
		assertEquals(deviceId, reread.getUserId());
		// The storage path is the temporary folder itself, that is, /tmp/<device id>.
		assertEquals(tmp.getRoot().getAbsolutePath(), reread.getStoragePath());
	}

	@Test
	public void dataParametersReadBackTheSameBytes() {
		PersonalStorageFacade storage = new CommunicationsContext("APP", tmp.getRoot().getName()).getPersonalStorage();
		// The bytes include zero, 0xC3 without a following byte, 0xFF and a newline, none of which
		// survive intact if the data is kept as UTF-8 text or split into lines.
		byte[] data = { 0, 'a', (byte) 0xC3, (byte) 0xFF, '\n' };
		storage.setConfigurationParameterAsData("blob", data);
		// Storing null data must read back as null, not as an empty array.
		storage.setConfigurationParameterAsData("none", null);

		DictionaryFilePersonalStorageFacade reread = new DictionaryFilePersonalStorageFacade(new CommunicationsContext("APP", tmp.getRoot().getName()));
		assertArrayEquals(data, reread.getConfigurationParameterAsData("blob"));
		assertNull(reread.getConfigurationParameterAsData("none"));
	}
}
