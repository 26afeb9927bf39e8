/*
 * Writes messages to the Android log under one fixed tag. Info and error always go out; debug goes
 * out only after setDebugEnabled(true).
 */
package unnamed;

import android.util.Log;

public class WappierLogger {
	private static final String TAG = "wappier SDK";
	/**
	 * Static flag shared by every caller in the process; it stays off until set.
	 */
	private static boolean debugEnabled = false;

	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	public static void logDebug(String message) {
		if (debugEnabled)
			Log.d(TAG, message);
	}

	public static void logInfo(String message) {
		Log.i(TAG, message);
	}

	public static void logInfo(String message, Throwable t) {
		Log.i(TAG, message, t);
	}

	public static void logError(String message) {
		Log.e(TAG, message);
	}
}
