/*
 * Stand-in for com.facebook.Session of the Facebook Android SDK 3.x: a sign-in session that opens
 * when asked (no login screen, no network) and reports each new state to its status callbacks.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	/** Saved-state key: whether the saved session held a token (was open). */
	static final String SAVED_TOKEN = "com.facebook.Session.token";

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** The session saved in bundle, or null if none was saved; an open one comes back with its token loaded. */
	public static Session restoreSession(Context context, Object tokenCache, StatusCallback callback, Bundle bundle) {
		if (!bundle.containsKey(SAVED_TOKEN))
			return null;
		Session session = new Session(context);
		if (bundle.getBoolean(SAVED_TOKEN))
			session.state = SessionState.CREATED_TOKEN_LOADED;
		session.addCallback(callback);
		return session;
	}

	/** A new active session; opened at once when login UI is allowed. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI)
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public final SessionState getState() {
		return state;
	}

	public final boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public final boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public final void openForRead(OpenRequest request) {
		addCallback(request.callback);
		setState(SessionState.OPENED);
	}

	public final void closeAndClearTokenInformation() {
		setState(SessionState.CLOSED);
	}

	public final void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (callback != null && !callbacks.contains(callback))
				callbacks.add(callback);
		}
	}

	public final void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	private void setState(SessionState newState) {
		state = newState;
		List<StatusCallback> current;
		synchronized (callbacks) {
			current = new ArrayList<StatusCallback>(callbacks);
		}
		for (StatusCallback callback : current)
			callback.call(this, newState, null);
	}
}
