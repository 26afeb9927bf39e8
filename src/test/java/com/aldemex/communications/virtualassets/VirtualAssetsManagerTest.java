/*
 * Checks that the credit and configuration data held by VirtualAssetsManager agree between the
 * facade and the context's instance, and that a new manager on a new context with the same ids
 * reads them back. Credit goes 100 + 25 - 5 = 120 whichever object changes or reads it, and the
 * configuration set as Base64 "AQID" is expected back as the bytes 1, 2, 3.
 */
package com.aldemex.communications.virtualassets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.communications.context.CommunicationsContext;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VirtualAssetsManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("/tmp"));

	@Test
	public void creditAndConfigurationAgreeAcrossInstancesAndRestarts() {
		// the plain context keeps its files in /tmp/<device id>; no server is contacted
		CommunicationsContext ctx = new CommunicationsContext("APP", tmp.getRoot().getName());
		ConnectivityFacade facade = new ConnectivityFacade(ctx, "http://127.0.0.1:9");
		VirtualAssetsManager other = ctx.getVirtualAssetsInstance();
		assertEquals(0, facade.getCredit());
		assertNull(other.getConfigurationDataBase64());
		// With nothing stored, the Base64 getter gives null while the facade's getConfiguration
		// gives an empty array rather than null.
		assertArrayEquals(new byte[0], facade.getConfiguration());

		facade.setCredit(100);
		other.addCredit(25);
		facade.subCredit(5);
		assertEquals(120, other.getCredit());
		assertEquals(120, facade.getCredit());

		other.setConfigurationDataBase64("AQID");
		assertArrayEquals(new byte[] { 1, 2, 3 }, facade.getConfiguration());

		// A new manager on a new context has no state in memory, so these values must come from
		// the files under the temporary folder.
		VirtualAssetsManager restarted = new VirtualAssetsManager(new CommunicationsContext("APP", tmp.getRoot().getName()));
		assertEquals(120, restarted.getCredit());
		assertArrayEquals(new byte[] { 1, 2, 3 }, restarted.getConfigurationData());
	}
}
