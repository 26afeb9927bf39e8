/*
 * Stand-in for com.facebook.FacebookException of the Facebook Android SDK 3.x.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
