/*
 * Stand-in for com.android.vending.billing.util.Purchase of the in-app billing helper: an owned
 * purchase. The stand-in's purchases carry no signature (there is no billing service key).
 */
package com.android.vending.billing.util;

import org.json.JSONObject;

public class Purchase {

	private final String itemType;
	private final JSONObject json;

	Purchase(String itemType, JSONObject json) {
		this.itemType = itemType;
		this.json = json;
	}

	public String getItemType() {
		return itemType;
	}

	public String getOrderId() {
		return json.optString("orderId");
	}

	public String getPackageName() {
		return json.optString("packageName");
	}

	public String getSku() {
		return json.optString("productId");
	}

	public long getPurchaseTime() {
		return json.optLong("purchaseTime");
	}

	public int getPurchaseState() {
		return json.optInt("purchaseState");
	}

	public String getDeveloperPayload() {
		return json.optString("developerPayload");
	}

	public String getToken() {
		return json.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return json.toString();
	}

	public String getSignature() {
		return "";
	}
}
