/*
 * Forwards tracked actions and purchases to the Wappier singleton.
 */
package com.aldemex.wappier;

import sdk.wappier.com.Wappier;

public class WappierInterface {
	public void trackAction(String inapAction){
		Wappier.getInstance().trackAction(inapAction);
	}
	public void trackPurchase(int price, String currency, String txID){
		// Price arrives in hundredths, so 199 becomes 1.99.
		double revFloat = price / 100.0;
		Wappier.getInstance().trackPurchase(revFloat, currency, txID);
	}
}
