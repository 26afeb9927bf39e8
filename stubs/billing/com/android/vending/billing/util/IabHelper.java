/*
 * Stand-in for com.android.vending.billing.util.IabHelper of the in-app billing helper (Google Play
 * billing), without the billing service: setup succeeds; inventory queries answer the SKU details
 * of the product catalogue in catalogue.json beside this class and the purchases owned through
 * this helper (none at first). Purchases are unpaid: a purchase flow never succeeds while paid is
 * false, and nothing in the app sets it. Answers come at once, on the calling thread.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class IabHelper {

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/** Whether the user pays for purchases; false here, only a test may set it. */
	public boolean paid = false;

	private final String packageName;
	private final Map<String, Purchase> owned = new HashMap<String, Purchase>();

	public IabHelper(Context context, String base64PublicKey) {
		packageName = context.getPackageName();
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/** No service connection to release. */
	public void dispose() {
	}

	/** The stand-in opens no purchase screen, so no activity result is its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	private static JSONObject catalogue() {
		try {
			InputStream in = IabHelper.class.getResourceAsStream("catalogue.json");
			try {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	/** Owned purchases, and with querySkuDetails the details of the owned and the given SKUs found in the catalogue. */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		inv.purchases.putAll(owned);
		if (querySkuDetails) {
			JSONObject catalogue = catalogue();
			List<String> skus = new ArrayList<String>(owned.keySet());
			if (moreSkus != null)
				skus.addAll(moreSkus);
			for (String sku : skus)
				if (catalogue.optJSONObject(sku) != null)
					inv.skuDetails.put(sku, new SkuDetails(sku, catalogue.optJSONObject(sku)));
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		JSONObject product = catalogue().optJSONObject(sku);
		if (product == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + sku), null);
		} else if (owned.containsKey(sku)) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku), null);
		} else if (!paid) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase not paid: " + sku), null);
		} else {
			try {
				long time = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("orderId", Integer.toHexString(sku.hashCode()) + "." + time)
						.put("packageName", packageName).put("productId", sku).put("purchaseTime", time)
						.put("purchaseState", 0).put("developerPayload", extraData)
						.put("purchaseToken", UUID.randomUUID().toString());
				Purchase purchase = new Purchase(product.optString("type"), json);
				owned.put(sku, purchase);
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private IabResult consume(Purchase purchase) {
		if (purchase == null || owned.get(purchase.getSku()) == null
				|| !owned.get(purchase.getSku()).getToken().equals(purchase.getToken()))
			return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned");
		owned.remove(purchase.getSku());
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, consume(purchase));
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase purchase : purchases)
			results.add(consume(purchase));
		listener.onConsumeMultiFinished(purchases, results);
	}
}
