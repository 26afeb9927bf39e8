/*
 * Wraps one SharedPreferences instance with typed getters and setters. Each put uses commit(),
 * which writes synchronously, so a stored value is on disk when the call returns. The two stored
 * longs that canTrackOpen compares are read through the same getters.
 */
package unnamed;

import android.content.SharedPreferences;

public class PreferenceStore {
	private final SharedPreferences preferences;

	public PreferenceStore(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public String getString(String key) {
		return preferences.getString(key, null);
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	/**
	 * A missing key reads as 0, so with neither timestamp nor period stored, canTrackOpen returns
	 * true.
	 */
	public long getLong(String key) {
		return preferences.getLong(key, 0);
	}

	public void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public void putLong(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}

	// An unregistered device stores OPEN again only once the resend period the server gave has
	// passed since the server last refused it.
	public boolean canTrackOpen() {
		// Example: with the refusal stored at 1000 and a period of 500, at 1400 the difference 400
		// is below 500 and the result is false; from 1500 on it is true.
		return System.currentTimeMillis() - getLong("sent timestamp") >= getLong("resend after period");
	}
}
