/*
 * Receives the install-referrer broadcast and splits its "referrer" extra on "&" to pull out the
 * utm_campaign and utm_content values. It writes them to the "PREFS_PRIVATE" preferences under
 * "referrer" and "downloaded timestamp", and sets "referrer_set", the flag the event flush checks
 * before sending anything. Any Throwable raised along the way is caught and printed.
 */
package sdk.wappier.com.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import unnamed.PreferenceStore;
import unnamed.WappierLogger;

public class WappierReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.d("wappier SDK", "******* Wappier receiver *******");
			Log.d("wappier SDK", "App is first launched");

			WappierLogger.logDebug("WappierReceiver timestamp: " + String.valueOf(System.currentTimeMillis()));

			String utm_campaign = null;
			String utm_content = null;

			try {
				// Touching the extras unparcels them, so a malformed bundle fails here
				Bundle extras = intent.getExtras();
				if (extras != null) {
					extras.containsKey(null);
				}
			} catch (Exception e) {
				// A bundle that cannot be read ends the receiver before anything is stored, so
				// "referrer_set" stays unset.
				return;
			}
			// Any action other than the install referrer stores nothing.
			if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
				final String referrer = intent.getStringExtra("referrer");

				// A referrer such as "utm_campaign=spring&utm_content=123" yields campaign
				// "spring" and content "123". A key that is absent leaves its value null, and that
				// null is what gets stored.
				final String[] refSplit = referrer.split("&");
				for (String keyValue : refSplit) {
					if (keyValue.startsWith("utm_campaign=")) {
						utm_campaign = keyValue.substring("utm_campaign=".length());
					} else if (keyValue.startsWith("utm_content=")) {
						utm_content = keyValue.substring("utm_content=".length());
					}
				}
				Log.d("wappier SDK", "utmCampaign: " + utm_campaign);
				Log.d("wappier SDK", "utmContent: " + utm_content);
				PreferenceStore sharedPreferences = new PreferenceStore(context.getSharedPreferences("PREFS_PRIVATE",
						Context.MODE_PRIVATE));
				sharedPreferences.putString("referrer", utm_campaign);
				// The flag is set to true even when both parsed values are null.
				sharedPreferences.putBoolean("referrer_set", true);
				sharedPreferences.putString("downloaded timestamp", utm_content);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
