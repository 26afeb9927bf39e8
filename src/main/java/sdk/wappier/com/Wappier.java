package sdk.wappier.com;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CurrencyValidator;
import unnamed.DatabaseLayer;
import unnamed.DeviceIdGenerator;
import unnamed.AppUtils;
import unnamed.FlushContext;
import unnamed.FlushListener;
import unnamed.WappierLogger;
import unnamed.PreferenceStore;

/**
 * Wappier SDK class.
 */
public class Wappier implements FlushListener
{
    /**
     * Minimum time of usage to be saved to database.
     */
    public static final int MIN_TIME = 15000;

    /**
     * ANDROID_ID
     */
    public static String sAndroidId = null;

    /**
     * Application version.
     */
    public static String sAppVersion = null;

    /**
     * Application context.
     */
    public static Context sContext = null;

    /**
     * Current device country code.
     */
    public static String sCountryCode = null;

    public static String sDeviceId = null;

    /**
     * Latitude.
     */
    public static double sLatitude = 0.0;

    /**
     * Longitude.
     */
    public static double sLongitude = 0.0;

    /**
     * Current language.
     */
    public static String sLanguage = null;

    /**
     * Current network operator.
     */
    public static String sCarrier = null;

    /**
     * MAC address of the wifi.
     */
    public static String sMACAddress = null;

    /**
     * UserAgent of the device.
     */
    public static String sUserAgent = null;

    /**
     * Tracked time in app.
     */
    public static long sTime = 0;

    /**
     * Timestamp on application resumes.
     */
    public static long sOnResumeTime = 0;

    /**
     * Package name.
     */
    public static String sPackageName = null;

    /**
     * Device ID
     */
    public static String mUUID = null;

    /**
     * Whether device is registered against server.
     */
    public static boolean sDeviceRegistered = true;

    /**
     * Wappier Object.
     */
    private static Wappier instance = null;

    /**
     * Database layer object.
     */
    public static DatabaseLayer mDatabaseLayer = null;

    /**
     * FlushLayer object.
     */
    public static FlushContext mFlushLayer = null;

    /**
     * SharedPreferences object.
     */
    public static PreferenceStore sSessionHandler = null;

    /**
     * Referrer info.
     */
    public static String sReferrer = null;

    /**
     * Campaign parameter information.
     */
    public static String sCampaign = null;

    /**
     * All state is static and shared. startSession must run before the track and flush methods,
     * and most of them do nothing while sContext is null.
     */
    protected Wappier()
    {
    }

    /**
     * Returns an instance of Wappier.
     *
     * @return Wappier object.
     */
    public static Wappier getInstance()
    {
        if (instance == null)
        {
            instance = new Wappier();
        }
        return instance;
    }

    /**
     * Loads the value of a attribute from the meta-data of the AndroidManifest
     * as boolean.
     *
     * @param key AndroidManifest meta-data attribute.
     * @return Key value.
     */
    private boolean getMetaDataBoolean(final String key)
    {
        boolean value = false;

        try
        {
            final ApplicationInfo ai;

            ai = sContext.getPackageManager().getApplicationInfo(
                    sContext.getPackageName(),
                    PackageManager.GET_META_DATA
            );
            // A missing key reads as false.
            value = ai.metaData != null && ai.metaData.getBoolean(key);
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Loads the value of a attribute from the meta-data of the AndroidManifest
     * as String.
     *
     * @param key AndroidManifest meta-data attribute.
     * @return Key value.
     */
    private String getMetaDataString(final String key)
    {
        String value = null;

        try
        {
            final ApplicationInfo ai;
            final Bundle bundle;

            ai = sContext.getPackageManager().getApplicationInfo(
                    sContext.getPackageName(),
                    PackageManager.GET_META_DATA
            );
            bundle = ai.metaData;
            value = bundle.getString(key);

            // Numeric meta-data is stored as an int, hence the fallback. A missing key then yields
            // "0", not null.
            if (value == null)
                value = String.valueOf(bundle.getInt(key));
            
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            WappierLogger.logError("Failed to load meta-data, NameNotFound: "
                    + e.getMessage());
        }
        catch (final NullPointerException e)
        {
            WappierLogger.logError("Failed to load meta-data, NullPointer: "
                    + e.getMessage());
        }
        return value;
    }

    /**
     * Initializes Wappier SDK.
     *
     * @param context Application's context.
     */
    private void initialize(final Context context)
    {
    	WappierLogger.logDebug("Initialization timestamp: " + String.valueOf(System.currentTimeMillis()));
        if (context == null)
        {
            WappierLogger.logDebug("Application context is null");
            return;
        }
        else
        {
			// sContext must be set before the meta-data reads and the PreferenceStore below, which
			// both use it.
			sContext = context;
		}

        WappierLogger.setDebugEnabled(getMetaDataBoolean("wappier_debug"));

        // The preference store must exist before setInstallationTime and the session reads that
        // follow.
        sSessionHandler = new PreferenceStore(sContext.getSharedPreferences(
                "PREFS_PRIVATE",
                Context.MODE_PRIVATE
        ));
        // Session timing restarts from this call, and any unflushed sTime from earlier is dropped.
        sOnResumeTime = SystemClock.elapsedRealtime();
        sTime = 0;

        setInstallationTime();
        
        // Defaults to registered when nothing has been stored.
        sDeviceRegistered = sSessionHandler.getBoolean("is device registered", true);
        sReferrer = sSessionHandler.getString("referrer");

        //Load UUID value
        String uuid = sSessionHandler.getString("uuid");

        // The id is generated once and persisted, so later starts reuse it.
        if (uuid == null)
        {
            mUUID = new DeviceIdGenerator(sContext).generateId().toString();
            sSessionHandler.putString("uuid", mUUID);
        }
        else
        {
            mUUID = uuid;
        }

        sPackageName = context.getPackageName();

        /**
         * We get the last cached location from the network provider.
         */
        try
        {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            sLongitude = l == null ? 0.0 : l.getLongitude();
            sLatitude = l == null ? 0.0 : l.getLatitude();
        }
        catch (SecurityException e)
        {
            // A missing location permission leaves both coordinates at 0.0, the same as having no
            // cached location.
            sLongitude = 0.0;
            sLatitude = 0.0;
        }

        sCarrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .getNetworkOperatorName();

        sLanguage = Locale.getDefault().getLanguage();

        sCountryCode = Locale.getDefault().getCountry();

        sAndroidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        sMACAddress = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo().getMacAddress();

        sAppVersion = AppUtils.getAppVersion(context);

        // Generate the User-Agent String.
        sUserAgent = String.format("WappierSDK-%s/Android/%s", "1.3.3",
                Build.VERSION.RELEASE);

        // Both layers must be created before trackFirstRun and trackOpen, which write events
        // through mDatabaseLayer.
        mDatabaseLayer = new DatabaseLayer();
        mDatabaseLayer.init(context);

        mFlushLayer = new FlushContext();
        mFlushLayer.init(context);

        trackFirstRun();
        trackOpen();

        boolean referrerSet = sSessionHandler.getBoolean("referrer_set", false);
        boolean no_gplay = sSessionHandler.getBoolean("no_gplay", false);
        
        // This is checked only at startup. If no referrer was recorded and more than 5 minutes
        // (300000 ms) have passed since install_ts, no_gplay is stored as true and the check stops
        // running.
        if ( !referrerSet && !no_gplay) {
            //some time has passed and the receiver has not been called
            long installTs = sSessionHandler.getLong("install_ts");
            if ( (new Date().getTime() - installTs) > 5 * 60 * 1000 ) {
                WappierLogger.logInfo("Receiver not run for 300000ms. Classifying traffic as thirdPartyStore...");
                sSessionHandler.putBoolean("no_gplay", true);
            }
        }
        
    }

    public void flush()
    {
        WappierLogger.logDebug("******* Flush events *******");
        // A null context flushes nothing. Unregistered devices flush without checking the network,
        // and registered ones flush only when a network is available.
        if (sContext == null)
	    {
	        WappierLogger.logDebug("Context is null");
	    }
        else if (!sDeviceRegistered)
        {
            WappierLogger.logDebug("Device is not registered");
            mFlushLayer.flush(this);
        }
        else if ( unnamed.AppUtils.isNetworkAvailable(sContext) )
        {
            mFlushLayer.flush(this);
        }
    }

    @Override
    public void onCompletedFlush()
    {
        WappierLogger.logDebug("******* Flushed events *******");
    }

    /**
     * Pauses the SDK. Saves to database tracked time.
     */
    public void onPause()
    {
        // Accumulates foreground time measured with elapsedRealtime, which wall-clock changes
        // don't affect. Pauses after 10 s and then 8 s first keep 10000, then track 18000 and
        // reset.
        sTime += (SystemClock.elapsedRealtime() - sOnResumeTime);

        // Only tracks the time if greater than MIN_TIME, otherwise
        // it keeps accumulating.
        if (sTime > MIN_TIME)
        {
            trackTime(sTime);
            sTime = 0;
        }
        else
        {
            WappierLogger.logDebug("Tracked time: " + String.valueOf(sTime));
            WappierLogger.logDebug("Tracked time is less than 15 seconds so isn't written to database");
        }
        flush();
    }

    /**
     * Resumes the SDK. Saves to application's start timestamp.
     */
    public void onResume()
    {
        sOnResumeTime = SystemClock.elapsedRealtime();

        WappierLogger.logDebug("onResume: " + String.valueOf(sOnResumeTime));
    }

    /**
     * Sets the campaign information.
     *
     * @param campaign String which represents the campaign metadata.
     */
    public void setCampaign(final String campaign)
    {
        WappierLogger.logDebug("Setting campaign to " + campaign);

        sCampaign = campaign;
    }

    public void setInstallationTime()
    {
        // Records the installation timestamp if none is stored yet
        long installationTs = sSessionHandler.getLong("install_ts");
        // Zero counts as not yet recorded, so once set the install time is never overwritten.
        if ( installationTs == 0 )
            sSessionHandler.putLong("install_ts", new Date().getTime());
    }

    /**
     * Starts a session.
     *
     * @param context The application context.
     */
    public void startSession(final Context context)
    {
        WappierLogger.logInfo("Environment: https://events.example/sdk/events -- Version: 1.3.3");
        WappierLogger.logInfo("Starting session...");

        initialize(context);
    }

    /**
     * Whether an event of the given type may be saved now.
     *
     * @param eventType Event type.
     * @return True if the event may be saved.
     */
    public boolean timeElapsed(String eventType)
    {
    	boolean val=false;
    	long resendPeriod = sSessionHandler.getLong("resend after period");
    	boolean nonUserAllowEvents = sSessionHandler.getBoolean("store_not_reged", true);
    	WappierLogger.logDebug("Resend after period: " + String.valueOf(resendPeriod/1000) +" sec");
    	
    	long sentTimestamp = sSessionHandler.getLong("sent timestamp");
    	
    	long period = System.currentTimeMillis()-sentTimestamp;
    	
    	// This gate applies to unregistered devices. It passes when store_not_reged is set
    	// (default true) or when the resend period has elapsed since "sent timestamp". With a
    	// 60000 ms period and the last send 20000 ms ago, it logs a 40 s wait.
    	if(nonUserAllowEvents || period>=resendPeriod)
    	{
    		// Only FIRST_RUN, PURCHASE and OPEN (when canTrackOpen allows) can return true.
    		// INAPP_ACTION, TIME_SPENT and unknown types always give false. A null type throws
    		// NullPointerException from the string switch.
    		switch (eventType) {
    		case "FIRST_RUN":
    				val=true;
    			break;
    		case "PURCHASE":
    				val=true;
    			break;
    		case "OPEN":
    				if(sSessionHandler.canTrackOpen()==true)
    					val=true;
    			break;
    		case "INAPP_ACTION":
    		case "TIME_SPENT":
    			break;
    		default:
				break;
    		}
    		
    	}else{
    		WappierLogger.logDebug("Event won't be saved. SDK will save events after "+ String.valueOf((resendPeriod-period)/1000) +" sec.");
    	}
		return val;
    }

    /**
     * Track a custom event.
     *
     * @param inappAction The action.
     */
    public synchronized void trackAction(final String inappAction)
    {
        WappierLogger.logDebug("******* Tracking INAPP_ACTION *******");
        if (sContext == null)
        {
            WappierLogger.logDebug("Context is null");
        }
        else if (!sDeviceRegistered)
        {
	    	WappierLogger.logDebug("Device is not registered");
	    	// For INAPP_ACTION timeElapsed always returns false, so actions are stored only while
	    	// sDeviceRegistered is true.
	    	if (timeElapsed("INAPP_ACTION"))
	    	{
	    		if (!TextUtils.isEmpty(inappAction))
	            {
					mDatabaseLayer.addAction(inappAction, sReferrer);
	            }
	            else
	            {
	                WappierLogger.logDebug("Action is empty");
	            }
	    	}
	    }
	    else if (!TextUtils.isEmpty(inappAction))
        {
			mDatabaseLayer.addAction(inappAction, sReferrer);
        }
        else
        {
            WappierLogger.logDebug("Action is empty");
        }
    }

    
    
    
    /**
     * Tracks the first run of the app. Works like an event.
     */
    public synchronized void trackFirstRun()
    {
    	if (sSessionHandler.getBoolean("is first launched", true))
	    {
    		WappierLogger.logDebug("******* Tracking FIRST_RUN *******");
    		String downloadTimestamp = sSessionHandler.getString("downloaded timestamp");
    		String firstRunTimestamp = String.valueOf(System.currentTimeMillis());
    		WappierLogger.logDebug("Download TimeStamp: " + downloadTimestamp);
    		WappierLogger.logDebug("First run Timestamp: " + firstRunTimestamp);
    		// The flag is cleared before the event is added, so FIRST_RUN is stored at most once.
    		// This method does not check sContext and relies on initialize having created the
    		// preference store and the database layer.
    		sSessionHandler.putBoolean("is first launched", false);
            mDatabaseLayer.addFirstRun(downloadTimestamp, firstRunTimestamp, sReferrer);
	    }
    	else
    	{
    		WappierLogger.logDebug("FIRST_RUN already tracked. No FIRST_RUN is stored.");
    	}
    	
    }
    
    /**
     * Tracks an app open. Works like an event.
     */
    public synchronized void trackOpen()
    {
        WappierLogger.logDebug("******* Tracking OPEN *******");
        if (sContext == null)
        {
            WappierLogger.logDebug("Context is null");
        }
        else if (!sDeviceRegistered)
	    {
	    	WappierLogger.logDebug("Device is not registered");
	    	// OPEN can still be stored for an unregistered device when timeElapsed allows it.
	    	if (timeElapsed("OPEN"))
	    		mDatabaseLayer.addOpen(sReferrer);
	    }
        else
        {
            mDatabaseLayer.addOpen(sReferrer);
        }
    }
    /**
     * Tracks purchase. Works like an event.
     *
     * @param revenue The price of the products. Must be a valid value greater
     *        than 0.
     * @param currency ISO code of the currency.
     * @param txnId TransactionId. For example, orderId in GooglePlay.
     */
    public void trackPurchase(final double revenue, final String currency, final String txnId)
    {
        trackPurchase(revenue, currency, txnId, null, null, null);
    }
    
    /**
     * Tracks purchase. Works like an event.
     *
     * @param revenue The price of the products. Must be a valid value greater
     *        than 0.
     * @param currency ISO code of the currency.
     * @param txnId TransactionId. For example, orderId in GooglePlay.
     * @param extra Extra data received from in-app billing.
     */
    public void trackPurchase(final double revenue, final String currency, final String txnId, final String extra)
    {
        trackPurchase(revenue, currency, txnId, null, null, extra);
    }

    /**
     * Tracks purchase. Works like an event.
     *
     * @param revenue The price of the products. Must be a valid value greater
     *        than 0.
     * @param currency ISO code of the currency.
     * @param txnId TransactionId. For example, orderId in GooglePlay.
     * @param productId For GooglePlay pass productId as ExtraData.
     * @param purchaseToken For GooglePlay pass purchaseToken as ExtraData.
     * @param extra Extra data received from in-app billing.
     */
    public synchronized void trackPurchase(final double revenue, final String currency, final String txnId,
            final String productId, final String purchaseToken, final String extra)
    {
        WappierLogger.logDebug("******* Tracking PURCHASE *******");
        JSONObject json = new JSONObject();
        try {
        	// JSONObject.put with a null value removes the key. A missing productId or
        	// purchaseToken is therefore left out of json and does not block the purchase.
        	json.put("productId", productId);
        	json.put("purchaseToken", purchaseToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        if (sContext == null)
        {
            WappierLogger.logDebug("Context is null");
        }
        else if (revenue <= 0 || TextUtils.isEmpty(currency) || TextUtils.isEmpty(txnId))
        {
            // Print why we could not track Purchase
            if (revenue <= 0)
                WappierLogger.logDebug("Revenue should be a positive int value.");

            if (TextUtils.isEmpty(currency))
                WappierLogger.logDebug("Currency code is empty.");

            if (TextUtils.isEmpty(txnId))
                WappierLogger.logDebug("Google order id is empty.");

            if (TextUtils.isEmpty(productId))
                WappierLogger.logDebug("Verification will not be performed because the ProductId(SKU id) is empty. Please set the ProductId(SKU id) if you want to proceed with the verification(optional)");

            if (TextUtils.isEmpty(purchaseToken))
                WappierLogger.logDebug("Verification will not be performed because the PurchaseToken is empty. Please set the purchaseToken if you want to proceed with the verification(optional)");
        }
        else if (!CurrencyValidator.isValid(currency))
        {
            WappierLogger.logDebug("Currency code is not valid.");
        }
        else if (!sDeviceRegistered)
        {
        	WappierLogger.logDebug("Device is not registered");
        	if (timeElapsed("PURCHASE"))
                mDatabaseLayer.addPurchase(revenue, currency, txnId, json, extra, sReferrer);
        }
        else
        {
            mDatabaseLayer.addPurchase(revenue, currency, txnId, json, extra, sReferrer);
        }
    }

    /**
     * Tracks time spent. Works like an event.
     */
    public synchronized void trackTime(long time)
    {
        WappierLogger.logDebug("******* Tracking TIME_SPENT *******");
        if (sContext == null)
        {
            WappierLogger.logDebug("Context is null");
        }
        else if (!sDeviceRegistered)
	    {
	    	WappierLogger.logDebug("Device is not registered");
	    	// For TIME_SPENT timeElapsed always returns false, so an unregistered device never
	    	// stores time.
	    	if (timeElapsed("TIME_SPENT"))
	        {
	            WappierLogger.logDebug("Tracking time");
	            WappierLogger.logDebug("Tracked time: " + String.valueOf(time));
	            // Time is stored as the decimal string of its milliseconds.
	            mDatabaseLayer.addTime(String.valueOf(time), sReferrer);
	        }
	    }
        else
        {
            WappierLogger.logDebug("Tracked time: " + String.valueOf(time));
            mDatabaseLayer.addTime(String.valueOf(time), sReferrer);
        }
    }
}
