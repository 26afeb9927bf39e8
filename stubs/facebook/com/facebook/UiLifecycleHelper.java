/*
 * Stand-in for com.facebook.UiLifecycleHelper of the Facebook Android SDK 3.x: keeps the status
 * callback on the active session while the activity is resumed, saves the session's state, and
 * hands the result of a tracked share dialog to the dialog callback.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private final Activity activity;
	private final Session.StatusCallback callback;
	private FacebookDialog.PendingCall pendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/** Makes sure there is an active session: the saved one, or a new one. */
	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session session = savedInstanceState == null ? null : Session.restoreSession(activity, null, callback, savedInstanceState);
			Session.setActiveSession(session != null ? session : new Session(activity));
		}
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null)
			session.addCallback(callback);
	}

	public void onPause() {
		Session session = Session.getActiveSession();
		if (session != null)
			session.removeCallback(callback);
	}

	public void onSaveInstanceState(Bundle outState) {
		Session session = Session.getActiveSession();
		if (session != null)
			outState.putBoolean(Session.SAVED_TOKEN, session.isOpened());
	}

	/** A dialog still pending when the activity goes can no longer report. */
	public void onDestroy() {
		pendingCall = null;
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		this.pendingCall = pendingCall;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		onActivityResult(requestCode, resultCode, data, null);
	}

	/**
	 * The result of the tracked dialog goes to dialogCallback: complete when the dialog answered
	 * OK, else an error (canceled, or failed).
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
		FacebookDialog.PendingCall call = pendingCall;
		if (call == null || call.getRequestCode() != requestCode)
			return;
		pendingCall = null;
		if (dialogCallback == null)
			return;
		Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
		if (resultCode == Activity.RESULT_OK)
			dialogCallback.onComplete(call, extras);
		else if (resultCode == Activity.RESULT_CANCELED)
			dialogCallback.onError(call, new FacebookOperationCanceledException("Share dialog canceled"), extras);
		else
			dialogCallback.onError(call, new FacebookException("Share dialog failed, result " + resultCode), extras);
	}
}
