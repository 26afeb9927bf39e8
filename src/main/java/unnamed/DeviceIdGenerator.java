/*
 * The same ANDROID_ID always gives the same name-based (MD5, version 3) UUID. A null setting gives
 * a fresh random UUID on each call, so only the derived ID stays stable.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DeviceIdGenerator {
	private final Context context;

	public DeviceIdGenerator(Context context) {
		this.context = context;
	}

	// Derived from ANDROID_ID when the device has one, random otherwise.
	public UUID generateId() {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null)
			return UUID.randomUUID();
		return UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
	}
}
