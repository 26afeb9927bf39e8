/*
 * Android implementation of the communications context: it fills in the inherited device
 * description and backs the platform hooks with Android services. The constructor reads ANDROID_ID
 * and, when it is missing, empty or equal to GENERIC_ANDROID_ID, builds an id with generateUID. It
 * then creates a FileUtils rooted at the app's files folder, which getFileUtils returns. URL
 * opening, alerts, toasts and notifications require mainActivity to be set first and do nothing
 * while it is null. Dialogs, toasts and URL opening are posted to the UI thread.
 */
package com.aldemex.communications.context;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.aldemex.communications.file.FileUtils;
import com.aldemex.communications.security.StringXORCharCodec;
import com.aldemex.communications.storage.PersonalStorageFacade;
import com.aldemex.communications.util.ImageResizeUtil;
import com.aldemex.communications.virtualassets.VirtualAssetsManager;

import java.io.File;
import java.util.Locale;

public class AndroidCommunicationsContext extends CommunicationsContext {

	/**
	 * The constructor treats an ANDROID_ID equal to this value as unusable and replaces it;
	 * generateUID also returns it as the last-resort id.
	 */
	public static final String GENERIC_ANDROID_ID = "9774D56D682E549C";
	// actividad principal
	public Activity mainActivity = null;
	// application
	protected Application application;

	// context
	protected Context androidContext;

	/**
	 * Created in the constructor and returned by the overriding getFileUtils, so the base class's
	 * lazily built instance is not used here.
	 */
	FileUtils _fileUtils;

	// control flags
	// Control of infobox
	protected boolean visible_infobox = false;

	/**
	 * Android Communications context
	 * 
	 * @param androidCtx
	 */
	public AndroidCommunicationsContext(Context androidCtx, String vAppName) {
		// The base constructor receives an empty id, which is overwritten below. It also builds
		// the default storage and asset manager before androidContext is assigned.
		super(vAppName, "");
		androidContext = androidCtx;

		// Retrieve device ID
		this.deviceId = Settings.Secure.getString(androidContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// A null ANDROID_ID stays null here and is replaced by a generated id below.
		this.deviceId = (deviceId == null) ? null : deviceId.toUpperCase();

		// Every generateUID path returns upper-case text, which matches the upper-cased
		// ANDROID_ID.
		if (GENERIC_ANDROID_ID.equals(deviceId) || deviceId == null
				|| "".equals(deviceId)) {
			deviceId = generateUID();
		}

		// initialize file utils
		File baseFolder = androidContext.getFilesDir();
		// The absolute path of getFilesDir becomes the FileUtils base folder.
		_fileUtils = new FileUtils(baseFolder.getAbsolutePath());

		System.out.println("---- PATH: "
				+ _fileUtils.getFolderPath("user.id"));

		// Country
		this.countryCode = Locale.getDefault().getCountry();
		
		// Get system version
		this.systemVersion = android.os.Build.VERSION.RELEASE;
		
		// Get build version
		try {
			// A failed package lookup is swallowed, so buildVersion keeps its inherited default.
			PackageInfo pInfo = androidCtx.getPackageManager().getPackageInfo(
					androidCtx.getPackageName(), 0);
			this.buildVersion = pInfo.versionName;
		} catch (Exception ex) {

		}
		this.systemName = "Android";
		// model takes the brand and name takes the device name from Build.
		this.model = android.os.Build.BRAND;
		this.name = android.os.Build.DEVICE;
		
	}

	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	/**
	 * Get Language of the device
	 */
	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Retrieve UDID from the device: A semi-unique code for every Android
	 * device
	 * 
	 * @return
	 */
	public String getUIDFromTelephony() {

		String result = null;
		try {
			// The telephony id and SIM serial are joined with X and dashes are removed. The result
			// is encoded with the codec, then = becomes Z and the text is upper-cased. For
			// example, 123 and 456 give 123X456 before encoding.
			final StringXORCharCodec codec = new StringXORCharCodec("TELEPHONY_XOR_KEY_PLACEHOLDER");
			final TelephonyManager tm = (TelephonyManager) androidContext
					.getSystemService(Context.TELEPHONY_SERVICE);

			// Concatenation with an empty string turns a null id or serial into the text null, so
			// the joined value is never null. A null result comes only from a swallowed exception.
			final String tmDevice = "" + tm.getDeviceId();
			final String tmSerial = "" + tm.getSimSerialNumber();

			result = tmDevice + "X" + tmSerial;
			result = result.replace("-", "");
			result = codec.encrypt(result);
			result = result.replace("=", "Z");
			result = result.toUpperCase();

		} catch (Exception ex) {
			// Error!!!
		}

		return result;
	}

	/**
	 * Retrieves the device id as the MAC address of the wifi device of Android
	 * device.
	 * 
	 * @return
	 */
	public String getUIDFromMAC() {

		String result = null;
		try {
			final StringXORCharCodec codec = new StringXORCharCodec("MAC_XOR_KEY_PLACEHOLDER");
			final WifiManager wm = (WifiManager) androidContext
					.getSystemService(Context.WIFI_SERVICE);

			// A null MAC address makes replace throw. The exception is swallowed and null is
			// returned, so generateUID falls back to the generic id.
			result = wm.getConnectionInfo().getMacAddress();
			result = result.replace(":", "");
			result = codec.encrypt(result);
			result = result.toUpperCase();
			// The prefix is added after upper-casing, so MAC-derived ids always start with MC.
			result = "MC" + result;
		} catch (Exception ex) {
			// Error!!!
		}

		return result;
	}

	/**
	 * Generates a unique id for the current device
	 * 
	 * @return
	 */
	public String generateUID() {
		// Treats null or empty as failure and tries telephony, then the MAC, then
		// GENERIC_ANDROID_ID, so the result is never null or empty.
		String deviceId = getUIDFromTelephony();
		if (deviceId == null || "".equals(deviceId)) {
			// try MAC address
			deviceId = getUIDFromMAC();
		}
		if (deviceId == null || "".equals(deviceId)) {
			deviceId = GENERIC_ANDROID_ID;
		}
		return deviceId;

	}

	/**
	 * Return identifier of the platform
	 * 
	 * @return
	 */
	public int getPlatform() {
		return __TYPE_PLATFORM_ANDROID;
	}

	/**
	 * Returns an android context
	 * 
	 * @return
	 */
	public Context getAndroidContext() {
		return this.androidContext;

	}

	public void logDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public void logInfo(String tag, String msg) {
		// Info messages are written at Android's verbose log level.
		Log.v(tag, msg);
	}

	/**
	 * Returns application name
	 * 
	 * @return
	 */
	public String getAppName() {
		return this.appName;
	}

	/**
	 * Gets device id
	 * 
	 * @return
	 */
	public String getDeviceId() {
		return this.deviceId;
	}

	public FileUtils getFileUtils() {
		return this._fileUtils;
	}

	public PersonalStorageFacade getPersonalStorage() {
		// Returns the storage built by the base constructor.
		return this._storage;
	}

	public VirtualAssetsManager getVirtualAssetsInstance() {
		// Creates a new manager on each call rather than returning the one the base class holds.
		return new VirtualAssetsManager(this);
	}

	/**
	 * Checks if a given permission is denied
	 * 
	 * @param perm
	 * @return
	 */
	public static boolean noPermission(String perm, Context ctx) {
		// True only when the package manager reports the permission as denied for this package.
		return (PackageManager.PERMISSION_DENIED == (ctx.getPackageManager()
				.checkPermission(perm, ctx.getPackageName())));
	}

	public boolean isReachable() {
		// Starts true, so any exception while querying connectivity leaves the device reported as
		// reachable.
		boolean result = true;
		try {

			ConnectivityManager conMan = (ConnectivityManager) androidContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = conMan.getActiveNetworkInfo();
			if (activeNetwork == null || !activeNetwork.isConnected()) {
				result = false;
			}

		} catch (Exception ex) {

		}

		return result;
	}

	public boolean isReachableWifi() {
		// Same pattern for Wi-Fi: false only when no Wi-Fi info exists or it is not connected;
		// exceptions leave true. isReachable3G does the same for the mobile network.
		boolean result = true;
		try {

			ConnectivityManager conMan = (ConnectivityManager) androidContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = conMan
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (activeNetwork == null
					|| !conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
							.isConnected()) {
				result = false;
			}

		} catch (Exception ex) {

		}

		return result;
	}

	public boolean isReachable3G() {
		boolean result = true;
		try {

			ConnectivityManager conMan = (ConnectivityManager) androidContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = conMan
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (activeNetwork == null
					|| !conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
							.isConnected()) {
				result = false;
			}

		} catch (Exception ex) {

		}

		return result;
	}

	/**
	 * Checks if it's running on a real device (true value) or Android Emulator
	 * (false value)
	 * 
	 * @return
	 */
	public boolean isRealAndroid() {
		// Always true here, while the base class returns false.
		return true;
	}

	/**
	 * Opens an URL
	 * 
	 * @param url
	 */
	public void openUrl(final String url) {
		try {
			// Does nothing unless mainActivity is set and url is non-empty. The try covers only
			// the posting, because startActivity runs later on the UI thread.
			if (this.mainActivity != null && url != null && !"".equals(url)) {
				mainActivity.runOnUiThread(new java.lang.Runnable() {
					public void run() {
						final String uri = url;
						Uri uri_tint = Uri.parse(uri);
						mainActivity.startActivity(new Intent(
								Intent.ACTION_VIEW, uri_tint));
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	public boolean isVisibleInfoBox() {
		return this.visible_infobox;
	}

	/**
	 * Generates native alert Box
	 * 
	 * @param title
	 * @param message
	 */
	public void showInfoBox(final String title, final String message) {
		if (this.mainActivity != null) {
			try {
				// Set before the dialog is queued and cleared only by the OK handler, so
				// isVisibleInfoBox reports true from this call until OK is pressed.
				this.visible_infobox = true;

				mainActivity.runOnUiThread(new java.lang.Runnable() {
					public void run() {
						final CharSequence cTitle = title;
						final CharSequence cMessage = message;
						AlertDialog.Builder builder1 = new AlertDialog.Builder(
								AndroidCommunicationsContext.this.mainActivity);
						builder1.setTitle(cTitle);
						builder1.setMessage(cMessage);
						// TODO: Write internationalized code
						builder1.setCancelable(true);
						builder1.setNeutralButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
										AndroidCommunicationsContext.this.visible_infobox = false;
									}
								});

						AlertDialog alert11 = builder1.create();
						alert11.show();
					}
				});
			} catch (Exception e) {

			}
		}
	
	}

	public void showInfoBoxToast(final String title, final String message) {
		if (this.mainActivity != null) {
			try {

				mainActivity.runOnUiThread(new java.lang.Runnable() {
					public void run() {

						// Only the message is shown. The title reaches only the console print
						// below, which runs even without mainActivity.
						CharSequence text = message;
						int duration = Toast.LENGTH_LONG;

						Toast toast = Toast.makeText(
								AndroidCommunicationsContext.this.androidContext,
								text, duration);

						toast.show();

					}
				});
			} catch (Exception e) {

			}
		}
		System.out.println("Fake Info BoxL: " + title + " Message");
	}

	public void showRateApplication() {
		// TODO: Rate application
	}

	public int getRateApplicationStatus() {
		// TODO: Rate application
		return super.getRateApplicationStatus();
	}

	public int getTimeSinceLastRate() {
		// TODO: Rate application
		return super.getTimeSinceLastRate();
	}

	public void scaleImage(String filename, String destinationfilename, int w,
			int h) {
		ImageResizeUtil rUtil = new ImageResizeUtil();
		// Uses the Android-specific resize method instead of the base scaleImage path.
		rUtil.scaleImageAndroid(filename, destinationfilename, w, h);
	}

	public void cancelAllLocalSystemMessages() {
		if (this.mainActivity != null) {
			final String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nMgr = (NotificationManager) mainActivity
					.getApplicationContext().getSystemService(ns);
			// Cancels the app's shown notifications, including those posted by
			// registerLocalNotificationMessage.
			nMgr.cancelAll();
		}
	}

	public void cancelLocalSystemMessageById(String messageId) {
		if (this.mainActivity != null) {
			final String ns = Context.NOTIFICATION_SERVICE;
			final NotificationManager nMgr = (NotificationManager) mainActivity
					.getApplicationContext().getSystemService(ns);
			try {
				// Expects the text id returned by registerLocalNotificationMessage. A non-numeric
				// id fails to parse and is ignored.
				final int idNotif = Integer.parseInt(messageId);
				nMgr.cancel(idNotif);
			} catch (Exception ex) {

			}
		}

	}

	public String registerLocalNotificationMessage(final String message_key,
			final int show_delay, final int badgeNumber,
			final String sAction) {
		int notifId = -1;
		if (this.mainActivity != null) {
			// Pattern
			long[] pattern = { 500, 500, 500, 500, 500, 500, 500, 500, 500,
					500, 500, 500, 500 };

			// Get Context from main activity
			final Context mContext = mainActivity;
			final NotificationManager mNotificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// show_delay is in seconds; e.g. 30 gives 30000 ms, and the current time plus that is
			// passed to setWhen.
			long seconds = show_delay;
			long mills = seconds * 1000;
			// get current system time, in milliseconds
			long currentsystemtime = System.currentTimeMillis();
			long fillintime = currentsystemtime + mills;
			// Builder
			Notification.Builder mBuilder = new Notification.Builder(
					mContext)
					.setSmallIcon(this.notifIconId)
					.setContentTitle(message_key).setNumber(badgeNumber)
					.setWhen(fillintime).setContentText(sAction)
					.setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_ALL);
			// The id is the current time in milliseconds truncated to int. It is returned as text
			// and can be passed to cancelLocalSystemMessageById.
			notifId = (int) System.currentTimeMillis();
			// Creates an Intent for the Activity
			Intent notifyIntent = new Intent(mContext, this.notifReceiver);
			// Creates the PendingIntent
			PendingIntent notifyPendingIntent = PendingIntent.getActivity(mContext, 0, notifyIntent, 0);
			// Puts the PendingIntent into the notification builder
			mBuilder.setContentIntent(notifyPendingIntent);

			// Notify BUilder
			mNotificationManager.notify(notifId, mBuilder.build());
		}
		// Returns -1 as text when mainActivity is null, because no notification was posted.
		return "" + notifId;
	}	
}
