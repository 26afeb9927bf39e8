package com.aldemex.communications.time;

import java.util.Calendar;

/**
 * Time in seconds since the epoch, corrected by the offset between the server's clock and this
 * device's clock.
 */
public class TimeServer {

	protected static long __offset = 0;

	/**
	 * Takes the server's current timestamp (seconds) as the time reference.
	 */
	public static synchronized void updateTimeReference(long serverTimestamp) {
		__offset = serverTimestamp - System.currentTimeMillis() / 1000;
	}

	public static synchronized long getTimestamp() {
		return System.currentTimeMillis() / 1000 + __offset;
	}

	/**
	 * The date daysAgo days before today as the number yymmdd.
	 */
	public static long getIntYYMMDD(int daysAgo) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getTimestamp() * 1000);
		cal.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return (cal.get(Calendar.YEAR) % 100) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
				+ cal.get(Calendar.DAY_OF_MONTH);
	}
}
