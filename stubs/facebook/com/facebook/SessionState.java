/*
 * Stand-in for com.facebook.SessionState of the Facebook Android SDK 3.x: the states a session
 * reports to its status callbacks.
 */
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, OPENED_TOKEN_UPDATED, CLOSED, CLOSED_LOGIN_FAILED
}
