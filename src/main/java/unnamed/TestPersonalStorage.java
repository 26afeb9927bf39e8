/*
 * JUnit test case whose single test has an empty body, so it always passes.
 */
package unnamed;

import junit.framework.TestCase;

public class TestPersonalStorage extends TestCase {
	
	public void testStoreParameters() throws Exception {
	}

}
