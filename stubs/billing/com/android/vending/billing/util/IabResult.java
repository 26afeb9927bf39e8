/*
 * Stand-in for com.android.vending.billing.util.IabResult of the in-app billing helper: a billing
 * response code (0 is success) and its message.
 */
package com.android.vending.billing.util;

public class IabResult {

	private final int response;
	private final String message;

	IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
}
