/*
 * Sets TimeServer's reference to a server time of noon on 1 March 2024, local time, and checks
 * that getTimestamp follows it and that getIntYYMMDD counts days back. 0 gives 240301, 1 gives
 * 240229 because 2024 is a leap year, and 61 gives 231231 (29 February days, 31 January days and
 * one more). The finally block restores the reference to the current time.
 */
package com.aldemex.communications.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class TimeServerTest {

	@Test
	public void serverTimeReferenceDrivesTimestampAndDates() {
		Calendar march1 = Calendar.getInstance();
		march1.set(2024, Calendar.MARCH, 1, 12, 0, 0);
		long server = march1.getTimeInMillis() / 1000;
		try {
			TimeServer.updateTimeReference(server);
			// Allows one second because the clock moves between setting the reference and reading
			// it.
			assertTrue(Math.abs(TimeServer.getTimestamp() - server) <= 1);
			assertEquals(240301, TimeServer.getIntYYMMDD(0));
			assertEquals(240229, TimeServer.getIntYYMMDD(1));
			assertEquals(231231, TimeServer.getIntYYMMDD(61));
		} finally {
			TimeServer.updateTimeReference(System.currentTimeMillis() / 1000);
		}
	}
}
