/*
 * Signs a text payload with HMAC-SHA256 and returns lowercase hex. The key is read from the
 * application's manifest meta-data through a static application context.
 */
package unnamed;

import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import sdk.wappier.com.Wappier;

public class RequestSigner {

	// Hex HMAC-SHA256 of the payload, keyed by the manifest meta-data "wappier_secret".
	public static String sign(String payload) throws NoSuchAlgorithmException, InvalidKeyException {
		String key = null;
		try {
			key = Wappier.sContext.getPackageManager().getApplicationInfo(Wappier.sContext.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("wappier_secret");
		} catch (PackageManager.NameNotFoundException | NullPointerException e) {
			WappierLogger.logError("Failed to load meta-data: " + e);
		}
		// A failed lookup, which is only logged and leaves key null, an absent entry and an empty
		// value all end as InvalidKeyException, so callers see one failure path.
		if (key == null || key.isEmpty())
			throw new InvalidKeyException("wappier_secret is not set");
		Mac mac = Mac.getInstance("HmacSHA256");
		// Key and payload are encoded as UTF-8, independent of the platform's default charset.
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		// Each of the 32 MAC bytes becomes two hex digits, giving 64 characters. %02x keeps
		// leading zeros (0x0a gives "0a") and prints a Byte as unsigned, so -1 gives "ff".
		for (byte b : mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
