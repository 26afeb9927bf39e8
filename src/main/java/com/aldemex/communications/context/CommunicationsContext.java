package com.aldemex.communications.context;

import com.aldemex.communications.file.FileUtils;
import com.aldemex.communications.file.TestFileUtil;
import com.aldemex.communications.storage.PersonalStorageFacade;
import com.aldemex.communications.storage.impl.DictionaryFilePersonalStorageFacade;
import com.aldemex.communications.util.ImageResizeUtil;
import com.aldemex.communications.virtualassets.VirtualAssetsManager;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Communications context. It is used inside all the components of
 * communications (makes requests to the database, stores data locally,
 * generates new asynchronous requests...)
 * 
 * 
 */
public class CommunicationsContext {

	// type of platform
	public static int __TYPE_PLATFORM_JAVA = 1;
	/**
	 * Platform codes from getPlatform: 1 for this base class, 2 for the Android subclass. These
	 * fields are not final, so code can reassign them.
	 */
	public static int __TYPE_PLATFORM_ANDROID = 2;

	// notification icon
	public int notifIconId;
	/**
	 * Used by the Android subclass to build local notifications. Set both before registering one.
	 */
	public Class<?> notifReceiver;

	// Device id. It is unique for all the devices. It is retrieved during
	// install in android
	protected String deviceId = "X810523C2D2C3335577F76A8CC3A1CFD";

	// App id
	protected String appName = "PZOMBIE";
	// version
	protected String buildVersion = "1.3";
	// JB Flag
	public boolean flagJB = false;
	// Pirated
	public boolean flagPirated = false;
	//
	// Locale information.
	protected String languageCode = "es";
	public String countryCode = "es";
	public String systemVersion = "2.2";
	public String systemName = "Android";
	public String model = "Biloxta";
	public String name = "Zampabollo";

	// Personal Storage
	protected PersonalStorageFacade _storage;

	// Virtual assets manager
	protected VirtualAssetsManager _assetManager;

	// File utils
	protected FileUtils _fUtils;

	/**
	 * Creates an instance of a communication context.
	 * 
	 * @param vAppName
	 */
	public CommunicationsContext(String vAppName, String id) {
		super();
		// Replaces the default id with the given one. The Android subclass passes "" and sets the
		// id afterwards.
		this.deviceId = id;
		this.appName = vAppName;

		// Default storage implementation
		this._storage = new DictionaryFilePersonalStorageFacade(this);

		// Asset manager
		this._assetManager = new VirtualAssetsManager(this);

		// The test instance is created on the first getFileUtils call and then reused.
		this._fUtils = null;
	}

	/**
	 * Gets language of the device
	 */
	public String getLanguage() {
		return this.languageCode;
	}

	/**
	 * Changes the language code
	 * 
	 * @param langcode
	 */
	public void setLanguage(String langcode) {
		this.languageCode = langcode;
	}

	/**
	 * Gets the build version of current application.
	 * 
	 * @return
	 */
	public String getBuild() {
		return this.buildVersion;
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
	 * Return identifier of the platform
	 * 
	 * @return
	 */
	public int getPlatform() {
		// Console-only base behaviour. The Android subclass overrides this and most methods below.
		return CommunicationsContext.__TYPE_PLATFORM_JAVA;
	}

	/**
	 * Gets device id
	 * 
	 * @return
	 */
	public String getDeviceId() {
		return this.deviceId;
	}

	/**
	 * Changes device id
	 * 
	 * @param sId
	 */
	public void setDeviceId(final String sId) {
		this.deviceId = sId;
	}

	/**
	 * Retrieves file utils (it contains the paths of the projects)
	 * 
	 * @return
	 */
	public FileUtils getFileUtils() {
		if (_fUtils == null) {
			_fUtils = TestFileUtil.getInstance(this);
		}
		return _fUtils;
	}

	/**
	 * Retrieves the storage facade
	 * 
	 * @return
	 */
	public PersonalStorageFacade getPersonalStorage() {
		return this._storage;
	}

	/**
	 * Changes current instance of personal storage
	 * 
	 * @param vStorage
	 */
	public void setPersonalStorage(PersonalStorageFacade vStorage) {
		this._storage = vStorage;
	}

	public VirtualAssetsManager getVirtualAssetsInstance() {
		// A new instance on every call. The manager built in the constructor is not returned here.
		return new VirtualAssetsManager(this);
	}

	/**
	 * Checks the connection has communications with the network
	 * 
	 * @return
	 */
	public boolean isReachable() {
		// Always true in this base version.
		return true;
	}

	/**
	 * Checks the connection is done through wifi
	 * 
	 * @return
	 */
	public boolean isReachableWifi() {
		return true;
	}

	/**
	 * Checks the connection is done through 3G network
	 * 
	 * @return
	 */
	public boolean isReachable3G() {
		return true;
	}

	/**
	 * Returns to home path
	 * 
	 * @return
	 */
	public String getHomePath() {
		// Follows getFileUtils, so a subclass that overrides it also changes this path.
		return this.getFileUtils().getFolderBase();

	}

	/**
	 * Logs a debug traze into the console
	 * 
	 * @param tag
	 * @param msg
	 */
	public void logDebug(String tag, String msg) {
		System.out.println("DEGUG [" + tag + " ]- " + msg);
	}

	/**
	 * Logs an info traze into the console
	 * 
	 * @param tag
	 * @param msg
	 */
	public void logInfo(String tag, String msg) {
		System.out.println("INFO [" + tag + " ]- " + msg);
	}

	/**
	 * Checks if it's running on a real device (true value) or Android Emulator
	 * (false value)
	 * 
	 * @return
	 */
	public boolean isRealAndroid() {
		return false;
	}

	/**
	 * Opens an URL
	 * 
	 * @param url
	 */
	public void openUrl(String url) {
		System.out.println("Fake open URL: " + url);
	}

	/**
	 * true da entender que ya tiene la alerta visible.
	 */

	public boolean isVisibleInfoBox() {
		return false;
	}

	/**
	 * Generates native alert box
	 * 
	 * @param title
	 * @param message
	 */
	public void showInfoBox(String title, String message) {
		System.out.println("Fake Info BoxL: " + title + " Message: " + message);
	}

	/**
	 * Crossplatform method for showing rate application pop-up
	 */
	public void showRateApplication() {

	}

	/**
	 * Crossplatform method for getting rate application status
	 */
	public int getRateApplicationStatus() {
		return 0;
	}

	/**
	 * Crossplatform method for getting time since last rate in days
	 */
	public int getTimeSinceLastRate() {
		return 0;
	}

	/**
	 * Encodes a string for URL
	 * 
	 * @param str
	 * @return
	 */
	public String encodeURL(String str) {
		String result = str;
		try {
			// If encoding throws, including on null input, the input is returned unchanged.
			result = URLEncoder.encode(str, "UTF-8");
		} catch (Exception ex) {

		}
		return result;
	}

	/**
	 * Decodes an string from an URL
	 * 
	 * @param str
	 * @return
	 */
	public String decodeURL(String str) {
		String result = str;
		try {
			// Malformed input such as "%zz" throws, and the input is returned unchanged.
			result = URLDecoder.decode(str, "UTF-8");
		} catch (Exception ex) {

		}
		return result;
	}

	public void scaleImage(String filename, String destinationfilename, int w,
			int h) {
		ImageResizeUtil rUtil = new ImageResizeUtil();
		rUtil.scaleImage(filename, destinationfilename, w, h);
	}

	public void cancelAllLocalSystemMessages() {
	}

	public void cancelLocalSystemMessageById(String messageId) {

	}

	/**
	 * Register a message for appearance in X seconds
	 * 
	 * @param message_key
	 * @param show_delay
	 * @param badgeNumber
	 * @param sAction
	 * @return
	 */
	public String registerLocalNotificationMessage(String message_key,
			int show_delay, int badgeNumber, String sAction) {
		// Nothing is scheduled, and the id is always empty.
		String notifId = "";
		return notifId;
	}

}
