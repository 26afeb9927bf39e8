/*
 * Maps one EventRecord to the JSON object posted for it. It adds platform, SDK and app versions,
 * location, device build details, device identifiers and campaign from the SDK's static fields. If
 * a JSONException occurs, filling stops but the partly built object is still returned.
 */
package unnamed;

import android.os.Build;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.wappier.com.Wappier;

public class EventJsonBuilder {

	public static JSONObject toJson(EventRecord eventRecord) {
		JSONObject result = new JSONObject();
		try {
			result.put("t", eventRecord.getType());
			result.put("ac", eventRecord.getAction());
			result.put("tm", eventRecord.getTimestamp());

			// In org.json, putting null removes the key. So "rv" and "pt" are left out unless a
			// non-empty value follows.
			result.put("rv", null);
			if (!TextUtils.isEmpty(eventRecord.getRevenue()))
				result.put("rv", Double.valueOf(eventRecord.getRevenue()));

			result.put("pt", null);
			if (!TextUtils.isEmpty(eventRecord.getPurchaseType()))
				result.put("pt", eventRecord.getPurchaseType());

			result.put("cc", eventRecord.getCurrencyCode());

			if (!TextUtils.isEmpty(eventRecord.getReceiptId()))
				result.put("receipt_id", eventRecord.getReceiptId());
			result.put("dt", eventRecord.getDownloadTimestamp());
			result.put("ft", eventRecord.getFirstTime());
			result.put("u", eventRecord.getUuid());
			result.put("ap", eventRecord.getAppPackage());
			result.put("ts", eventRecord.getSentTimestamp());
			result.put("id", eventRecord.getId());

			if (!TextUtils.isEmpty(eventRecord.getPurchaseData()))
				result.put("purchaseData", eventRecord.getPurchaseData());
			result.put("platform", "android");
			result.put("sdk_version", "1.3.3");
			result.put("app_version", Wappier.sAppVersion);

			JSONObject locationNode = new JSONObject();
			// Coordinates are sent as strings, not as numbers.
			locationNode.put("longitude", String.valueOf(Wappier.sLongitude));
			locationNode.put("latitude", String.valueOf(Wappier.sLatitude));
			result.put("location", locationNode);

			JSONObject buildNode = new JSONObject();
			buildNode.put("brand", Build.BRAND);
			buildNode.put("model", Build.MODEL);
			buildNode.put("osVersion", Build.VERSION.RELEASE);
			buildNode.put("carrier", Wappier.sCarrier);
			buildNode.put("lang", Wappier.sLanguage);
			buildNode.put("country", Wappier.sCountryCode);
			result.put("build", buildNode);

			result.put("macAddress", Wappier.sMACAddress);
			result.put("deviceId", Wappier.sDeviceId);
			result.put("androidId", Wappier.sAndroidId);
			result.put("campaign", Wappier.sCampaign);

			// A null or empty referrer is sent as "noReferrer".
			if (TextUtils.isEmpty(eventRecord.getReferrer())) {
				result.put("referrer", "noReferrer");
			}
			else {
				result.put("referrer", eventRecord.getReferrer());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

}
