/*
 * Stand-in for com.facebook.widget.WebDialog of the Facebook Android SDK 3.x: the feed dialog,
 * which posts the story at once, without network, for an open session; the listener gets the new
 * post's id (made from the posted story), or an error when the session is not open.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Session session;
		private final Bundle params;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.session = session;
			this.params = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}
	}

	private final FeedDialogBuilder builder;

	private WebDialog(FeedDialogBuilder builder) {
		this.builder = builder;
	}

	public void show() {
		Bundle values = new Bundle();
		FacebookException error = null;
		if (builder.session != null && builder.session.isOpened()) {
			String story = builder.params.getString("name") + builder.params.getString("description") + builder.params.getString("link");
			values.putString("post_id", Integer.toHexString(story.hashCode()));
		} else {
			error = new FacebookException("Feed dialog needs an open session");
		}
		if (builder.listener != null)
			builder.listener.onComplete(values, error);
	}
}
