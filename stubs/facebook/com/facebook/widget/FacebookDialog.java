/*
 * Stand-in for com.facebook.widget.FacebookDialog of the Facebook Android SDK 3.x: the share
 * dialog of the Facebook app. It can be presented when an installed app of package
 * com.facebook.katana takes text shares; present() starts that app for a result, which
 * UiLifecycleHelper.onActivityResult hands to the dialog callback.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

/**
 * Collects share parameters through ShareDialogBuilder into one Bundle that present() sends as
 * extras of a text-share intent addressed to the Facebook app, tracked by a PendingCall with the
 * fixed request code.
 */
public class FacebookDialog {

	static final String FACEBOOK_APP = "com.facebook.katana";
	static final int REQUEST_CODE = 0xFB00;

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
		private final int requestCode;

		PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private final Bundle params = new Bundle();

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setName(String name) {
			params.putString("name", name);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			params.putString("description", description);
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			params.putString("link", link);
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			params.putString("picture", picture);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, params);
		}
	}

	private final Activity activity;
	private final Bundle params;

	private FacebookDialog(Activity activity, Bundle params) {
		this.activity = activity;
		this.params = params;
	}

	private static Intent shareIntent() {
		return new Intent(Intent.ACTION_SEND).setType("text/plain");
	}

	/**
	 * The features argument is ignored here, whereas the SDK checks the requested features against
	 * the installed Facebook app.
	 */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(shareIntent(), 0))
			if (FACEBOOK_APP.equals(info.activityInfo.packageName))
				return true;
		return false;
	}

	public PendingCall present() {
		Intent intent = shareIntent().setPackage(FACEBOOK_APP).putExtras(params)
				.putExtra(Intent.EXTRA_TEXT, params.getString("description") + " " + params.getString("link"));
		activity.startActivityForResult(intent, REQUEST_CODE);
		return new PendingCall(REQUEST_CODE);
	}
}
