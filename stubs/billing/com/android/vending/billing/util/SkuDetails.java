/*
 * Stand-in for com.android.vending.billing.util.SkuDetails of the in-app billing helper: one
 * product of the catalogue (catalogue.json beside IabHelper).
 */
package com.android.vending.billing.util;

import org.json.JSONObject;

public class SkuDetails {

	private final String sku;
	private final JSONObject product;

	SkuDetails(String sku, JSONObject product) {
		this.sku = sku;
		this.product = product;
	}

	public String getSku() {
		return sku;
	}

	public String getType() {
		return product.optString("type");
	}

	public String getPrice() {
		return product.optString("price");
	}

	public String getTitle() {
		return product.optString("title");
	}

	public String getDescription() {
		return product.optString("description");
	}
}
