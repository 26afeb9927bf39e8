/*
 * Central client-side hub that ties an app to its remote server: it owns the connection manager,
 * the file synchronization manager, the event log bucket, the alert queue, the credit manager and
 * persistent configuration storage, all built in initFacade, which must run before any other call.
 * Outgoing requests follow one pattern: select the signaling or data layer on the
 * ConnectionManager, push one or more ProtocolMessageItem packets, then send them either
 * asynchronously or synchronously and scan the returned packets. Incoming traffic comes back
 * through the four callback interfaces it implements. Each callback either acts on the message
 * itself (endpoint changes, credit, inventory, rankings, alerts) or forwards it to an optional
 * public observer field. State that must survive restarts lives in PersonalStorageFacade under the
 * key constants below, and alerts are serialized to their own file. One shared instance is kept in
 * a static field by the getInstance overloads.
 */
package com.aldemex.communications.apps;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.aldemex.communications.apps.common.GameStageAchievement;
import com.aldemex.communications.apps.ranking.RankingData;
import com.aldemex.communications.apps.ranking.RankingDataUpdateObserver;
import com.aldemex.communications.context.AndroidCommunicationsContext;
import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.database.DatabaseManager;
import com.aldemex.communications.facebook.FacebookFriend;
import com.aldemex.communications.file.FileUtils;
import com.aldemex.communications.http.HttpFileDownloadRequest;
import com.aldemex.communications.http.HttpRequest;
import com.aldemex.communications.i18n.RemoteI18nStringManager;
import com.aldemex.communications.inventory.AssetMessageObserver;
import com.aldemex.communications.inventory.Inventory;
import com.aldemex.communications.lang.FacadeMicroLangRuntimeExtension;
import com.aldemex.communications.lang.MicroLangEnvironment;
import com.aldemex.communications.message.ProtocolMessageItem;
import com.aldemex.communications.message.RPCInterface;
import com.aldemex.communications.message.SimpleMessageParser;
import com.aldemex.communications.notifications.NotificationManager;
import com.aldemex.communications.protocol.AlertData;
import com.aldemex.communications.protocol.AlertMessageObserver;
import com.aldemex.communications.protocol.ConnectionManager;
import com.aldemex.communications.protocol.DataSyncronizationResponseHandler;
import com.aldemex.communications.protocol.RegistrationObserver;
import com.aldemex.communications.protocol.ResponseHandler;
import com.aldemex.communications.security.EncryptionCodec;
import com.aldemex.communications.security.NoEncryptionCodec;
import com.aldemex.communications.security.StringXORCharCodec;
import com.aldemex.communications.stats.BaseStatsManager;
import com.aldemex.communications.storage.EventBuilder;
import com.aldemex.communications.storage.EventStorageBucket;
import com.aldemex.communications.storage.PersonalStorageFacade;
import com.aldemex.communications.storage.SynchronizationManager;
import com.aldemex.communications.storage.SynchronizationObserver;
import com.aldemex.communications.time.TimeServer;
import com.aldemex.communications.util.Base64;
import com.aldemex.communications.util.HttpOperationProgressListener;
import com.aldemex.communications.util.LargeFileUploader;
import com.aldemex.communications.util.SimpleHtmlEntitiesDecoder;
import com.aldemex.communications.virtualassets.VirtualAssetsManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class implements the four callback interfaces so that the ConnectionManager and
 * SynchronizationManager it creates can report back to it directly; each callback does its own
 * handling first and then, where one is set, passes the event on to the matching public observer
 * field.
 */
public class ConnectivityFacade implements SynchronizationObserver, ResponseHandler, AlertMessageObserver, DataSyncronizationResponseHandler {

	/**
	 * Storage key holding the push notification token; the companion flag below records whether
	 * the token was handed to the server.
	 */
	protected static final String __VAR_C2M_ID="C2M_ID";
	/**
	 * Boolean key set to true by registerNotificationCredentials and to false by
	 * unregisterNotificationToken, in each case only after sendMessages returns without throwing.
	 */
	protected static final String __VAR_C2M_ID_FLAG="C2M_ID_FLAG";
	protected static final String __FB_CONFIGURATION_ID="_WB_FB_ID";
	/**
	 * Storage key whose mere presence means isFirstTime has already answered true once; its stored
	 * value is irrelevant.
	 */
	protected static final String __PERSONAL_FT_VARIABLE="FTIME";
	/**
	 * Storage key that getInstancePersistedEndpoint checks to prefer a stored endpoint over the
	 * one passed in; this class only reads it.
	 */
	protected static final String __END_POINT_CONFIGURATION_VARIABLE="EP_CONF_VARIABLE";
	/**
	 * Prefix for per-stage achievement keys: world 2, stage 5 gives "_WB_VACH_2_5_s" for stars and
	 * "_WB_VACH_2_5_p" for points.
	 */
	protected static final String __ACHIEVEMENTS_CODE_VAR="_WB_VACH";
	/**
	 * When this key is defined, getCurrencyCode(boolean) returns its value instead of the default
	 * locale's currency.
	 */
	protected static final String __WB_LOCAL_CURRENCY="_WB_LOCAL_CURRENCY";
	/**
	 * Storage key for the upload repository base URL, written when a CMVE signaling message
	 * arrives and read by uploadResource.
	 */
	protected static final String _REMOTE_VIDEO_REPO_ENDPOINT_VAR="REMOTE_VIDEO_REPO";
	/**
	 * Storage key for the last language code seen, compared against the context language by
	 * checkCurrentLanguageCode.
	 */
	public static final String __WB_LANGUAGE_CODE="WB_LANG_CODE";

	/**
	 * Name of the synchronized strings file; an updatedFileSignal for this name reloads the remote
	 * messages.
	 */
	protected static final String __I18N_MESSAGES_FILENAME="strings.json";

	/**
	 * Session keys: getSessionDuration reads this one as a long timestamp, while getRecency reads
	 * it and the previous-session key as ints.
	 */
	protected static final String __APP_SESSION_ID="WB_SESSION_ID";
	protected static final String __APP_PREVIOUS_SESSION_ID="WB_PREVIOUS_SESSSION_ID";
	protected static final String __APP_PLAYER_LIFESPAN="WB_PLAYER_LIFESPAN";
	/**
	 * Both getSessionId and getDailySesionId read this same key.
	 */
	protected static final String __APP_SESSION_DAILY_ID="WB_SESSION_DAILY_ID";


	/**
	 * Cached device description keys, overwritten on every initFacade by
	 * storeSystemEnvironmentParameters.
	 */
	protected static final String _CACHE_CM_MODEL = "_CACHE_CM_MODEL";
	protected static final String _CACHE_CM_NAME = "_CACHE_CM_NAME";
	protected static final String _CACHE_CM_SVER = "_CACHE_CM_SVER";
	protected static final String _CACHE_CM_SNAME = "_CACHE_CM_SNAME";
	protected static final String _CACHE_CM_COUNTRY = "_CACHE_CM_COUNTRY";
	protected static final String _CACHE_CM_PLATFORM = "_CACHE_CM_PLATFORM";


	/**
	 * File name, resolved through getFolderPath, where the alert queue is written with Java object
	 * serialization.
	 */
	protected static final String __ALERTS_STORAGE_BUCKET_FILENAME="alerts.plist";

	/**
	 * Synchronized file whose update triggers a marketing request
	 */
	protected static final String __MK_FILENAME="mk_indication";
	/**
	 * Name of the event log bucket; sendEvents uploads its files from the "_wbdb/" folder.
	 */
	public static final String __EVENTS_STORAGE_BUCKET_FILENAME="wb.event-record.db";
	public static final String __BOOTSTRAP_URL="http://server.example/bootstrap";

	/**
	 * Presence of this key means a short code was already validated; activateCode sends nothing
	 * while it is defined.
	 */
	protected static final String __ALREADY_ACTIVATED_SHORT_CODE_VAR="_WB_VAR_SHORT_CODE";
	/**
	 * Counter incremented by one on each NAC signaling message.
	 */
	protected static final String __CODE_ACTIVATIONS_CODE="N_CODE_ACTIVATION";
	protected static final String __VAR__GLOBAL_POINTS="_WB_GLOBAL_POINTS";
	public static final int __MAX_EVENT_FILE_SIZE=32000;
	/**
	 * sendEvents uploads only on every fifth call, or earlier when more than this many TimeServer
	 * timestamp units have passed since the last upload.
	 */
	public static final int __MAX_SECONDS_SENDCALL_TIMEOUT=1200;
	public static final int __MAX_SENDCALL=5;
	/** The maximum allowed alerts */
	public static final int __MAX__STORED_ITEMS=20;

	/**
	 * Alerts whose message text equals this command are counted as message assets rather than
	 * user-visible alerts, which splits the single queue into two logical lists.
	 */
	protected static final String __ALTER_MESSAGE_COMMAND="@SSET";

	/**
	 * Storage key for the server endpoint override; initFacade reapplies it to the connection at
	 * every start.
	 */
	public static final String __WB_SERVER_ENDPOINT="WB_COMM_ENDPOINT";

	/**
	 * Command code of the signaling message whose first payload element is a new server endpoint.
	 */
	protected static final String __CHANGE_END_POINT_MESSAGE = "CEP";

	/**
	 * Static and mutable: it is read when initFacade builds the RemoteI18nStringManager, so a
	 * change only affects instances created afterwards.
	 */
	public static String defaultLanguage = "en";
	
	/**
	 * Folder prefix for resource files handled with the encryption codec when inStorage is true.
	 */
	protected static final String __STORAGE_FILES="storage/";
	public static final byte __ENC_HEADER=0x00;
	/**
	 * The two paddings wrap the device id to form the key handed to StringXORCharCodec in
	 * getSerializerEncoder.
	 */
	public static final String __PADDING_A="0XA";
	public static final String __PADDING_B="ZYB";
	/**
	 * Bucket id used by the two-argument constructor.
	 */
	public static final int __APP_BUCKET_ID=0;
	/**
	 * Timestamp of the last event upload; it starts at 0, so the first sendEvents call sees a very
	 * large difference and uploads at once.
	 */
	protected long _lastTimeReference;

	protected RemoteI18nStringManager _remoteMessageManager;
	protected SynchronizationManager _syncManager;
	protected ConnectionManager _conn;
	protected PersonalStorageFacade _storageManager;
	protected VirtualAssetsManager _assetManager;
	protected RPCInterface _rpcInterface;
	/**
	 * When true, storage resources go through StringXORCharCodec; when false, NoEncryptionCodec is
	 * used.
	 */
	protected boolean _encryptedSerialization = true;
	/**
	 * Gate for sendEvents uploads; events are still flushed and cleaned up while it is false.
	 */
	protected boolean _activeEventSend;
	protected CommunicationsContext _context;
	protected boolean _enableAlertStorage;
	protected EventStorageBucket _storageBucket;
	/**
	 * Number of sendEvents calls since the last upload, reset to 0 whenever an upload round
	 * starts.
	 */
	protected int _sendEventCall;
	protected FacebookFriend _meFacebook;
	/**
	 * Timestamp of the last registration attempt made through checkRegistrationWithDelay; 0 lets
	 * the first call through.
	 */
	protected long _lastRegistrationCheck = 0;
	/**
	 * Bounded FIFO of received and pushed alerts, oldest first; loadAlerts may replace this object
	 * with the one read from disk.
	 */
	protected ArrayBlockingQueue<AlertData> _alertBucket;
	protected FacebookPlayerHandler _fbHandler;
	protected NotificationManager _notificationManager;
	protected EventBuilder _eventBuilder;
	protected BaseStatsManager statsManager;
	protected String _bootstrapURL;
	/**
	 * Inventory is backed by the same PersonalStorageFacade, so consumable amounts persist through
	 * it.
	 */
	Inventory inventory = null;
	protected MicroLangEnvironment _microlangRuntime=null;
	/**
	 * Singleton slot filled by the first getInstance call that receives arguments.
	 */
	protected static ConnectivityFacade _pzfSharedInstance=null;
	
	/**
	 * Optional observer hooks set by the host app; all start null and the facade forwards the
	 * matching callbacks only when they are non-null.
	 */
	public AlertMessageObserver _alertObserver;
	public SynchronizationObserver _synchronizationObserver;
	public ResponseHandler _responseHandler;
	public RegistrationObserver _registrationObserver;
	public DataSyncronizationResponseHandler _dataSynchronizatonObserver;
	public RankingDataUpdateObserver _dataRankingObserver;
	public AssetMessageObserver _assetMessageObserver;


	/**
	 * Both constructors delegate to initFacade, so everything set up there is also in place for
	 * instances created without getInstance.
	 */
	public ConnectivityFacade(CommunicationsContext ctx,String endPoint) {
		this.initFacade(ctx,endPoint,__APP_BUCKET_ID);
	}
	
	public ConnectivityFacade(CommunicationsContext ctx,String endPoint,int bucketid) {
		this.initFacade(ctx,endPoint,bucketid);
	}

	/**
	 * Lazily creates the shared instance; once it exists, the arguments of later calls are ignored
	 * and the first instance is returned.
	 */
	public static ConnectivityFacade getInstance(CommunicationsContext ctx,String endPoint,int bucketid) {
		if (_pzfSharedInstance==null)
			_pzfSharedInstance=new ConnectivityFacade(ctx,endPoint,bucketid);
		return _pzfSharedInstance;
	}


	public static ConnectivityFacade getInstance(Context androidCtx,String endPoint,String appName,int bucketid) {
		// Wraps the Android context in an AndroidCommunicationsContext under the given app name
		// before creating or fetching the shared instance.
		AndroidCommunicationsContext ctx=new AndroidCommunicationsContext(androidCtx, appName);
		return getInstance(ctx,endPoint,bucketid);
	}

	public static ConnectivityFacade getInstance(Application app,String endPoint,String appName,int bucketid) {
		// Uses the application's base context and also records the Application on the context
		// object.
		AndroidCommunicationsContext ctx=new AndroidCommunicationsContext(app.getBaseContext(), appName);
		ctx.setApplication(app);
		return getInstance(ctx,endPoint,bucketid);
	}

	public static ConnectivityFacade getInstancePersistedEndpoint(Application app,String endPoint,String appName,int bucketid) {
		AndroidCommunicationsContext ctx=new AndroidCommunicationsContext(app.getBaseContext(), appName);
		ctx.setApplication(app);
		// Chooses the persisted endpoint when the EP_CONF_VARIABLE key is defined, otherwise the
		// endpoint argument; as with the other overloads, this only matters for the very first
		// call.
		return getInstance(ctx,
				ctx.getPersonalStorage().isDefinedParameter(__END_POINT_CONFIGURATION_VARIABLE)?
						ctx.getPersonalStorage().getConfigurationParameter(__END_POINT_CONFIGURATION_VARIABLE):
							endPoint,
							bucketid);
	}
	
	public static ConnectivityFacade getInstance() {
		// Returns null until one of the overloads with arguments has created the instance.
		return _pzfSharedInstance;
	}

	public String getStoredLanguageCode() {
		String value=this.getContext().getPersonalStorage().getConfigurationParameter(__WB_LANGUAGE_CODE);
		return value;
	}
	
	protected void createBaseStatsManager() {
		// Created lazily by getBaseStatsManager; initFacade resets the field to null.
		statsManager=new BaseStatsManager(this);	
	}
	
	public BaseStatsManager getBaseStatsManager() {
		if (statsManager==null)
			this.createBaseStatsManager();
		return statsManager;
	}
	
	public DatabaseManager getDatabaseManager() {
		// Reads the manager field of the lazily created stats manager, so calling this also forces
		// that manager to be built.
		return this.getBaseStatsManager().manager;
	}
	
	public int getSessionDuration() {
		// Duration is now minus the stored session start: a start of 1000 and a TimeServer
		// timestamp of 1060 give 60; a stored value that is not positive gives 0.
		long session=this._storageManager.getLongConfigurationParameter(__APP_SESSION_ID);
		int value=0;
		if (session>0)
			value=(int) (TimeServer.getTimestamp()-session);
		return value;
	}

	/**
	 * On the first call nothing is stored yet, so the current language is saved and true is
	 * returned; afterwards a different language is saved, notifyLanguageChange is called, and
	 * false is returned once for that change.
	 */
	public boolean checkCurrentLanguageCode() {
		boolean result=true;
		String code=this.getStoredLanguageCode();
		String currentCode=this.getContext().getLanguage();
		if (code==null) {
			this.getContext().getPersonalStorage().setConfigurationParameter(__WB_LANGUAGE_CODE, currentCode);
		}
		else {
			if (code.equals(currentCode)==false) {
				result=false;
				this.getContext().getPersonalStorage().setConfigurationParameter(__WB_LANGUAGE_CODE,currentCode);
				notifyLanguageChange();
			}
		}
		return result;
	}
	
	/**
	 * Empty hook for subclasses, called only when checkCurrentLanguageCode detects a change.
	 */
	public void notifyLanguageChange() {
	}

	/**
	 * Order matters here: the ConnectionManager must exist before a stored endpoint is applied to
	 * it; the SynchronizationManager must exist before setEnableDownloadMimeMultipart, which
	 * delegates to it; the alert queue is created before loadAlerts so a saved queue can replace
	 * it; and _storageManager is assigned before storeSystemEnvironmentParameters uses it.
	 */
	public void initFacade(CommunicationsContext ctx,String endPoint,int bucketid) {
		this._context=ctx;
		this._storageBucket=new EventStorageBucket(ctx,__EVENTS_STORAGE_BUCKET_FILENAME);
		this._conn=new ConnectionManager(ctx,endPoint);
		PersonalStorageFacade pStorage=this._context.getPersonalStorage();
		String storedEndpoint=pStorage.getConfigurationParameter(__WB_SERVER_ENDPOINT);
		// An empty or missing stored endpoint leaves the constructor argument in force; applying a
		// stored one also writes the same value back to storage.
		if (storedEndpoint!=null && "".equals(storedEndpoint)==false) {
			this.updateServerEndpoint(storedEndpoint);
		}
		this._conn.setResponseHandler(this);
		this._conn.setAlertObserver(this);
		this._syncManager=new SynchronizationManager(bucketid,this._conn,this);
		this._syncManager.setSyncObserver(this);
		this.setEnableDownloadMimeMultipart(false);
		this._rpcInterface=new RPCInterface();
		this._storageManager=pStorage;
		this._assetManager=new VirtualAssetsManager(ctx);
		this._activeEventSend=true;
		// Fresh empty queue; loadAlerts below swaps it for the saved one when the alerts file
		// exists.
		this._alertBucket=new ArrayBlockingQueue<AlertData>(__MAX__STORED_ITEMS);
		this._enableAlertStorage=true;
		this._fbHandler=null;
		loadAlerts();
		this._notificationManager=null;
		statsManager=null;
		// The messages manager must exist before refreshMessages, which loads strings.json into
		// it.
		this._remoteMessageManager=new RemoteI18nStringManager(defaultLanguage,_context);
		this.refreshMessages();
		this._eventBuilder=new EventBuilder(this._storageBucket);
		this._synchronizationObserver=null;
		this._responseHandler=null;
		this._registrationObserver=null;
		this._dataSynchronizatonObserver=null;
		this._dataRankingObserver=null;
		this._assetMessageObserver=null;
		inventory=new Inventory(_storageManager);
		this.storeSystemEnvironmentParameters();
		// Ensures the fb_cache folder exists under the app's folder path on every start.
		_context.getFileUtils().createFolder(_context.getFileUtils().getFolderPath("fb_cache"));
	}

	public int getBundleId() {
		return this._syncManager.getBundleId();
	}
	
	public EventStorageBucket getStorageBucket() {
		return this._storageBucket;
	}

	/**
	 * Empty hook kept for subclasses.
	 */
	public void updateTimeReferences()  {
	}
	
	public NotificationManager getNotificationManager() {
		// The notification manager is created on first use; the credit setters and asset handlers
		// reach it only through this getter.
		if (this._notificationManager==null)
			this._notificationManager=new NotificationManager();
		return this._notificationManager;
	}

	public void setEnableDownloadMimeMultipart(boolean status) {
		this._syncManager.setEnableDownloadMimeMultipart(status);
	}

	/**
	 * Returns true exactly once for the lifetime of the stored data, because the first call
	 * defines the FTIME key.
	 */
	public boolean isFirstTime() {
		boolean result=this._storageManager.isDefinedParameter(__PERSONAL_FT_VARIABLE)==false;
		if (result)
			this._storageManager.setConfigurationParameter(__PERSONAL_FT_VARIABLE,"X");
		return result;
	}

	public GameStageAchievement getAchievement(int world,int stage) {
		// Builds the two storage keys from the achievement prefix, world and stage, and fills a
		// new GameStageAchievement from them.
		String keyS=__ACHIEVEMENTS_CODE_VAR+"_"+ world+"_"+stage+"_s";
		String keyP=__ACHIEVEMENTS_CODE_VAR+"_"+ world+"_"+stage+"_p";
		GameStageAchievement result=new GameStageAchievement();
		result.points=this._storageManager.getIntConfigurationParameter(keyP);
		result.stars=this._storageManager.getIntConfigurationParameter(keyS);
		return result;
	}

	public SynchronizationManager getSyncManager() {
		return this._syncManager;
	}
	public RPCInterface getRpcInterface() {
		return _rpcInterface;
	}
	public boolean isEncryptedSerialization() {
		return _encryptedSerialization;
	}

	public void setEncryptedSerialization(boolean _encryptedSerialization) {
		this._encryptedSerialization = _encryptedSerialization;
	}

	public void saveAchievement(int world,int stage,GameStageAchievement achievement) {
		String keyS=__ACHIEVEMENTS_CODE_VAR+"_"+ world+"_"+stage+"_s";
		String keyP=__ACHIEVEMENTS_CODE_VAR+"_"+ world+"_"+stage+"_p";
		// Stars and points are stored as separate int keys so that getAchievement can read them
		// back independently.
		this._storageManager.setIntConfigurationParameter(keyS, achievement.stars);
		this._storageManager.setIntConfigurationParameter(keyP, achievement.points);
	}

	public void clearPointAndStars(int world,int stage) {
		// Writes zeros to both keys rather than deleting them.
		GameStageAchievement item=new GameStageAchievement();
		item.points=0;
		item.stars=0;
		this.saveAchievement(world, stage, item);
	}

	/**
	 * Does nothing while offline; any exception from the sync run is swallowed, so failures
	 * surface only through the syncronizationError callback, if at all.
	 */
	public void synchronizeData() {
		if (isReachable()) {
			try {
				this._syncManager.sync();
			}
			catch (Exception e) {

			}
		}
	}

	public boolean hasBeenValidated() {
		return this._storageManager.hasBeenValidatedUserId();
	}
	
	/**
	 * Delegates the minimum-delay check to the SynchronizationManager; it behaves like
	 * synchronizeData when offline or on error.
	 */
	public void syncWithMinimumDelay(int timeBetweenSync) {
		if (isReachable()) {
			try {
				this._syncManager.syncWithMinimumDelay(timeBetweenSync);
			}
			catch (Exception e) {

			}
		}
	}

	public void checkRegistration() {
		this.checkRegistration(false);
	}

	public void checkRegistrationSynchronous() {
		this.checkRegistration(true);
	}

	/**
	 * Throttles registration: with delay 60 and the last check at 1000, a timestamp of 1050 does
	 * nothing while 1060 proceeds. The timestamp is updated before sending, so a failed attempt
	 * still blocks retries for the whole delay.
	 */
	public void checkRegistrationWithDelay(int delay) {
		long now=TimeServer.getTimestamp();
		long timeBetweenSyncs=now-this._lastRegistrationCheck;
		if (timeBetweenSyncs>= delay) {
			this._lastRegistrationCheck=now;
			this.checkRegistration();
		}
	}

	/**
	 * Queues a register packet and an application fingerprint packet into one batch on the
	 * signaling layer; the synchronous variant sends them without a response handler and discards
	 * the replies, while the asynchronous one lets responses flow back through
	 * handleSignalingMessage.
	 */
	public void checkRegistration(boolean synchronous) {
		boolean reachable=isReachable();
		try {
			if (reachable) {
				this._conn.setSignalingLayer();
				this._conn.pushMessage(_rpcInterface.msgRegister(this._context));
				String fingerprint=this.getApplicationFingerprint();
				this._conn.pushMessage(_rpcInterface.msgValidationApplicationFingerprint(fingerprint));
				if (synchronous==true) {
					this._conn.sendMessagesSynchronousNoHandler();
				}
				else {
					this._conn.sendMessages();
				}
			}
		}
		catch (Exception e) {

		}
	}

	public void flushAlertQueue() {
		// Clears only the in-memory queue; the alerts file keeps the old contents until the next
		// saveAlerts.
		this._alertBucket.clear();
	}
	
	@Override
	public void updatedFileSignal(String fileName) {
		if (__MK_FILENAME.equals(fileName))  {
			this.sendMarketingRequest();
		} else if (__I18N_MESSAGES_FILENAME.equals(fileName)) {
			this.refreshMessages();
		}
		if (_synchronizationObserver!=null)
			_synchronizationObserver.updatedFileSignal(fileName);
	}

	/**
	 * Unlike most senders here, this does not check isReachable first; any exception is swallowed.
	 */
	public void sendMarketingRequest() {
		try {
			this._conn.setSignalingLayer();
			this._conn.pushMessage(this._rpcInterface.marketingInformation());
			this._conn.sendMessages();
		}
		catch (Exception e) {

		}
	}


	@Override
	public void upTodateSignal(String fileName) {
		if (_synchronizationObserver!=null) {
			_synchronizationObserver.upTodateSignal(fileName);
		}
	}

	@Override
	public void fileNotExist(String fileName) {
		if (_synchronizationObserver!=null)
			_synchronizationObserver.fileNotExist(fileName);
	}

	@Override
	public void endOfSyncronization(int numberOfFiles) {
		if (_synchronizationObserver!=null)
			_synchronizationObserver.endOfSyncronization(numberOfFiles);
		// Console trace after the observer has been notified.
		System.out.println("End of sync");
	}

	@Override
	public void endOfSyncronizationDownload(int numberOfFiles,int numberOfDownloads,int numberOfErrorsInDownload) {
		if (_synchronizationObserver!=null)
			_synchronizationObserver.endOfSyncronizationDownload(numberOfFiles, numberOfDownloads, numberOfErrorsInDownload);
		System.out.println("End of sync download: "+numberOfFiles+" "+numberOfDownloads+ " "+numberOfErrorsInDownload);
	}

	@Override
	public void handleDataMessage(ProtocolMessageItem packet,String data,byte[] incomingData, String fingerPrint) {
		if (_responseHandler!=null) {
			try {
				_responseHandler.handleDataMessage(packet,data,incomingData,fingerPrint);
			}
			catch (Exception e) {

			}
		}
	}
	
	@Override
	public void handleSignalingMessage(ProtocolMessageItem packet) {
		if (packet!=null && packet.command!=null)
			System.out.println("Signaling incoming message:"+packet.command);
		else
			System.out.println("Received NULL packet");
		// IND_REG reports successful registration, passing the stored user id to the registration
		// observer.
		if ("IND_REG".equals(packet.command)) {
			//Handle signaling level messages
			if (_registrationObserver!=null) {
				_registrationObserver.registrationSuccessful(this.getLongCode());
			}
		}
		else if (__CHANGE_END_POINT_MESSAGE.equals(packet.command)) {
			// CEP carries a new endpoint in its first element; it is both persisted and applied to
			// the connection, so it also survives restarts.
			String endpoint=packet.payload.elementAt(0);
			if (endpoint!=null && "".equals(endpoint)==false) {
				this.updateServerEndpoint(endpoint);
			}
		}
		else if ("FBM".equals(packet.command)) {
			// FBM stores the first payload element as the mapped social user id when that element
			// is non-empty.
			if (packet.payload.size()>0) {
				String idFacebook=packet.payload.elementAt(0);
				if (idFacebook!=null && "".equals(idFacebook)==false) {
					this.setFacebookUser(idFacebook);
				}
			}
		}
		else if ("UBK".equals(packet.command)) {
			// UBK switches the sync bundle id; a non-numeric value makes parseInt throw out of
			// this method.
			String newBucket=packet.payload.elementAt(0);
			this._syncManager.setBundleId(Integer.parseInt(newBucket));
		}
		else if ("NAC".equals(packet.command)) {
			// NAC increments the stored activation counter by one, for example from 2 to 3.
			int number=this.getActivationsCount();
			number++;
			this._storageManager.setIntConfigurationParameter(__CODE_ACTIVATIONS_CODE,number);
		}
		else if ("ASTC".equals(packet.command)) {
			// ASTC carries an asset id and its payload; handling it raises a notification and then
			// asks the server to delete the asset.
			this.handleAssetMessageNotification(packet.payload.elementAt(0),packet.payload.elementAt(1));
		}
		else if ("SATR".equals(packet.command)) {
			// SATR acknowledges that a sent asset arrived, raised as an "asset"/"ack"
			// notification.
			this.handleAssetSentNotification(packet.payload.elementAt(0));
		}
		else if ("VCNN".equals(packet.command)) {
			//Invalid code
		}
		else if ("VCN".equals(packet.command)) {
			//Handle VALIDATED CODE
			if (packet.payload.size()>=1) {
				// VCN carries a validation count; any count above 0 marks the short code as
				// activated, which blocks further activateCode requests.
				int validations=Integer.parseInt(packet.payload.elementAt(0));
				if (validations>0) {
					this._storageManager.setConfigurationParameter(__ALREADY_ACTIVATED_SHORT_CODE_VAR,"OK");
				}
			}
		}
		else if ("FBFTR".equals(packet.command)) {
			if (packet.payload.size()>=1) {
				if (this._fbHandler!=null) {
					// FBFTR delivers the filtered player list to the handler only when one was set
					// with setFacebookHandler.
					String[] rList=packet.getPayloadStringArray();
					this._fbHandler.notifyActivePlayerList(rList);
				}
			}
		}
		else if ("CMVE".equals(packet.command)) {
			// CMVE stores the first payload element as the upload repository endpoint.
			if (packet.getPayloadStringArray().length>0) {
				String endpoint=packet.getPayloadStringArray()[0];
				this.setAssetRepositoryEndpoint(endpoint);
			}
		}
		else if ("IIC".equals(packet.command)) {
			// IIC needs at least three elements (item type, amount, source); the amount is added
			// to the inventory and then reported to the asset observer, and parse errors are
			// ignored.
			if (packet.getPayloadStringArray().length>=3) {
				try {
					String itemType=packet.payload.elementAt(0);
					String amount=packet.payload.elementAt(1);
					String source=packet.payload.elementAt(2);
					if (itemType!=null && amount!=null && source!=null) {
						int iAmount=Integer.parseInt(amount);
						inventory.addConsumableItemAmount(itemType, iAmount);
						if (_assetMessageObserver!=null)
							_assetMessageObserver.onUpdateInventory(itemType, iAmount, source);
					}
				}
				catch (Exception e) {
				}
			}
		}
		else if ("SIIU".equals(packet.command)) {
			// SIIU names an item type and a storage variable; the amount comes from the local
			// value of that variable, not from the payload. The variable "credit" goes to
			// setCredit, any other to the inventory. A payload of only one element throws inside
			// the try and is ignored.
			if (packet.payload.size()>=1) {
				try {
					String itemType=packet.payload.elementAt(0);
					String varName=packet.payload.elementAt(1);
					if (itemType!=null && varName!=null) {
						int amountToBeUpdated=this._storageManager.getIntConfigurationParameter(varName);
						if (varName.equals("credit"))
							setCredit(amountToBeUpdated);
						else {
							inventory.setConsumableItemAmount(itemType, amountToBeUpdated);
						}
					}
				}
				catch (Exception e) {
				}
			}
		}
		else if ("SCU".equals(packet.command)) {
			// SCU only ever raises credit: with credit 50 and a stored value of 80 the credit
			// becomes 80, while a stored 30 leaves it at 50.
			if (packet.payload.size()>=1) {
				try {
					String varName=packet.payload.elementAt(0);
					if (varName!=null) {
						int creditToBeUpdated=this._storageManager.getIntConfigurationParameter(varName);
						if (getCredit()<creditToBeUpdated) {
							this.setCredit(creditToBeUpdated);
						}
					}
				}
				catch (Exception e) {
				}
			}
		}
		else if ("DDSR".equals(packet.command)) {
			// DDSR carries downloaded game data and is handed to onDataReady, which forwards it to
			// the data synchronization observer.
			if (packet.payload.size()>=1) {
				onDataReady(packet.payload.elementAt(0));
			}
		}
		else if ("RNKRC".equals(packet.command)) {
			// RNKRC is parsed by processRankingMessage, the same path used by a synchronous
			// refreshRankingData.
			this.processRankingMessage(packet);
		}
	}

	public int getActivationsCount() {
		// Read from storage; this is the counter the NAC branch increments.
		int result=this._storageManager.getIntConfigurationParameter(__CODE_ACTIVATIONS_CODE);
		return result;
	}
	
	@Override
	public void handleControlMessage(ProtocolMessageItem packet) {
		if (_responseHandler!=null) {
			try {
				_responseHandler.handleControlMessage(packet);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void handleErrorNotification() {
		if (_responseHandler!=null) {
			try {
				_responseHandler.handleErrorNotification();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void sendAssetMessage(String destination,String type,byte[] assetPayload) {
		// Bytes are Base64-encoded so they travel as a string payload through the string overload.
		String sPayload=Base64.encodeBytes(assetPayload);
		System.out.println("Payload length:"+sPayload.length());
		this.sendAssetMessage(destination, type, sPayload);
	}

	/**
	 * Asks the server to delete an asset; handleAssetMessageNotification calls it after each
	 * received asset.
	 */
	public void sendDeleteAsset(String assetId) {
		if (isReachable()) {
			try {
				this._conn.setSignalingLayer();
				this._conn.pushMessage(_rpcInterface.msgDeleteAsset(assetId));
				this._conn.sendMessages();
			}
			catch (Exception e) {

			}
		}
	}

	/**
	 * Queues one asset message to the destination and sends it asynchronously; it does nothing
	 * while offline.
	 */
	public void sendAssetMessage(String destination,String type,String assetPayload) {
		if (isReachable()) {
			try {
				this._conn.setSignalingLayer();
				this._conn.pushMessage(_rpcInterface.msgSendAssetMessage(destination, assetPayload, type));
				this._conn.sendMessages();
			}
			catch (Exception e) {

			}
		}
	}

	/**
	 * Asynchronous request; the asset arrives later as an ASTC message handled in
	 * handleSignalingMessage.
	 */
	public void downloadAssetMessage(String assetId) {
		if (isReachable()) {
			try {
				this._conn.setSignalingLayer();
				this._conn.pushMessage(_rpcInterface.msgDownloadAssetMessage(assetId));
				this._conn.sendMessages();
			}
			catch (Exception e) {

			}
		}
	}

	/**
	 * Sends the request synchronously and scans the replies itself: an ASTC packet with exactly
	 * two elements is handled here and its first element, the asset id, becomes the result; an
	 * ASTC packet of any other size goes to the connection's handler; other commands are ignored.
	 * The result is null when offline, on error, or when no matching packet came back.
	 */
	public String downloadAssetMessageSynchronous(String assetId) {
		String response=null;
		boolean reachable=isReachable();
		try {
			if (reachable) {
				this._conn.setSignalingLayer();
				this._conn.pushMessage(_rpcInterface.msgDownloadAssetMessage(assetId));
				Vector<ProtocolMessageItem> arrayResult=this._conn.sendMessagesSynchronousNoHandler();
				for (ProtocolMessageItem responsePacket:arrayResult) {
					if (responsePacket!=null && "ASTC".equals(responsePacket.command)) {
						if (responsePacket.payload.size()==2) {
							response=responsePacket.payload.elementAt(0);
							this.handleAssetMessageNotification(responsePacket.payload.elementAt(0),responsePacket.payload.elementAt(1));
						}
						else {
							this._conn.handleIncomingSignalingMessage(responsePacket);
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}


	/**
	 * Plain accessors for the public registration observer field.
	 */
	public RegistrationObserver get_registrationObserver() {
		return _registrationObserver;
	}
	public void set_registrationObserver(RegistrationObserver _registrationObserver) {
		this._registrationObserver = _registrationObserver;
	}
	public ArrayList<String> getInstallationInformation(String installationId,String feature) {
		// Wraps a single feature in a list and delegates to the list overload.
		ArrayList<String> features=new ArrayList<String>();
		features.add(feature);
		ArrayList<String> response=getInstallationInformation(installationId,features);
		return response;
	}

	/**
	 * Collects every payload string of each non-empty GPIR reply, in order, into one list; empty
	 * GPIR packets go to the connection's handler. The list is empty rather than null when offline
	 * or after an error.
	 */
	public ArrayList<String> getInstallationInformation(String installationId,ArrayList<String> features) {
		ArrayList<String> response=new ArrayList<String>();
		boolean reachable=isReachable();
		try {
			if (reachable) {
				this._conn.setSignalingLayer();
				this._conn.pushMessage(_rpcInterface.getInstallationInformation(installationId,features));
				Vector<ProtocolMessageItem> arrayResult=this._conn.sendMessagesSynchronousNoHandler();
				for (ProtocolMessageItem responsePacket:arrayResult) {
					if (responsePacket!=null && "GPIR".equals(responsePacket.command)) {
						if (responsePacket.payload.size()>0) {
							for (String feature:responsePacket.payload) {
								response.add(feature);
							}
						}
						else {
							this._conn.handleIncomingSignalingMessage(responsePacket);
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	public void syncronizationError(char operationType) {
		if (_synchronizationObserver!=null) {
			this._synchronizationObserver.syncronizationError(operationType);
		}
	}

	/**
	 * Counts the queue entries whose message is not the asset command, that is, the user-visible
	 * alerts.
	 */
	public int getPendingAlerts() {
		Iterator<AlertData> iterator=this._alertBucket.iterator();
		int alertCount=0;
		while (iterator.hasNext()) {
			if (__ALTER_MESSAGE_COMMAND.equals(iterator.next().message)==false)
				alertCount++;
		}
		return alertCount;
	}
	
	public int getPendingMessageAssets() {
		// Derived from the total: five queued entries, three of them alerts, give 2 message
		// assets.
		int alertCount=this._alertBucket.size()-this.getPendingAlerts();
		return alertCount;
	}
	
	/**
	 * Counts entries whose numeric control field shares a bit with the context mask: a control
	 * field of "4" matches context 6, while "1" does not. Type 0 accepts any entry, even one
	 * without a control field, whose parse then fails and is only logged. The loop also visits
	 * asset entries.
	 */
	public int getPendingAlerts(int context,int type) {
		String sType=String.valueOf(type);
		int count=0;
		if (this.getPendingAlerts()>0) {
			for (AlertData dt:_alertBucket) {
				String controlF=dt.getControlField();
				if (type==0 || (sType.equals(dt.type) && controlF!=null && !"".equals(controlF)) ) {
					try {
						int ctx=Integer.parseInt(controlF);
						if ( (ctx & context)!=0) {
							count++;
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return count;
	}

	/**
	 * Matches are collected first and removed afterwards so that the queue is not modified while
	 * it is being iterated. The file is not rewritten here; it is updated by the next save.
	 */
	public void expireAlerts() {
		if (this.getPendingAlerts()>0) {
			ArrayList<AlertData> expirables=new ArrayList<AlertData>();			
			for (AlertData item:_alertBucket) {		
				if (item!=null)  {
					if (item.isExpired())
						expirables.add(item);
				}
			}
			for (AlertData item:expirables) {
				this._alertBucket.remove(item);
			}
		}
	}

	/**
	 * Drops expired entries, then returns the oldest entry of the requested type (0 means any)
	 * whose control field shares a bit with the context. It removes that entry and rewrites the
	 * file only when remove_alert is true. Unlike the counting method, a control field is required
	 * even for type 0.
	 */
	public AlertData getNextAlertInContextOperation(int context,int type,boolean remove_alert) {
		AlertData item=null;
		String sType=String.valueOf(type);
		if (this.getPendingAlerts()>0) {
			this.expireAlerts();
			for (AlertData dt:_alertBucket) {
				String controlF=dt.getControlField();
				if ( (type==0 || sType.equals(dt.type)) && controlF!=null && !"".equals(controlF)) {
					try {
						int ctx=Integer.parseInt(controlF);
						if ((ctx & context)!=0) {
							item=dt;
							break;
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (item!=null && remove_alert) {
				_alertBucket.remove(item);
				this.saveAlerts();
			}
		}
		return item;
	}

	/**
	 * Consuming variant: the returned alert leaves the queue.
	 */
	public AlertData getNextAlertInContext(int context,int type) {
		AlertData alert=this.getNextAlertInContextOperation(context, type, true);
		return alert;
	}
	
	/**
	 * Peek variant: the alert stays queued, although expired entries are still purged.
	 */
	public AlertData pollNextAlertInContext(int context,int type) {
		AlertData alert=this.getNextAlertInContextOperation(context, type, false);
		return alert;
	}


	/**
	 * Takes the oldest user-visible alert, skipping asset entries, removes it and persists the
	 * queue.
	 */
	public AlertData getNextAlert() {
		AlertData item=null;
		Iterator<AlertData> iterator=this._alertBucket.iterator();
		while (iterator.hasNext()) {
			AlertData dt=iterator.next();
			if (__ALTER_MESSAGE_COMMAND.equals(dt.message)==false) {
				item=dt;
				break;
			}
		}
		if (item!=null) {
			this._alertBucket.remove(item);
			this.saveAlerts();
		}
		return item;
	}

	public AlertData getNextMessageAsset() {
		// Locks the queue like handleAlertMessage and pushAlert do, so an asset cannot be taken
		// while an insertion is being saved.
		synchronized (this._alertBucket) {
			AlertData item=null;
			Iterator<AlertData> iterator=this._alertBucket.iterator();
			while (iterator.hasNext()) {
				AlertData dt=iterator.next();
				if (__ALTER_MESSAGE_COMMAND.equals(dt.message)==true) {
					item=dt;
					break;
				}
			}
			if (item!=null) {
				this._alertBucket.remove(item);
				this.saveAlerts();
			}
			return item;
		}
	}
	
	/**
	 * This overload ignores type and expiry, considers asset entries too, and silently skips
	 * control fields that do not parse as numbers.
	 */
	public AlertData getNextAlertInContext(int context) {
		AlertData item=null;
		Iterator<AlertData> iterator=this._alertBucket.iterator();
		while (iterator.hasNext()) {
			AlertData dt=iterator.next();
			String controlF=dt.getControlField();
			if (controlF!=null && !"".equals(controlF)) {
				try {
					int ctx=Integer.parseInt(controlF);
					if ( (ctx & context)!=0) {
						item=dt;
						break;
					}
				}
				catch (Exception e) {

				}
			}
		}
		if (item!=null) {
			this._alertBucket.remove(item);
			this.saveAlerts();
		}
		return item;
	}

	@Override
	public void handleAlertMessage(String type,String message,Vector<String> payload) {
		if (this._alertObserver!=null) {
			this._alertObserver.handleAlertMessage(type, message, payload);
		}
		if (this._enableAlertStorage) {
			if (this._alertBucket.size()>=__MAX__STORED_ITEMS)
				this._alertBucket.poll();
			synchronized (_alertBucket) {
				this._alertBucket.offer(new AlertData(type,message,payload));
				saveAlerts();
			}
		}
	}

	public String getLongCode() {
		// The long code is the stored user id, the value reported to the registration observer on
		// IND_REG.
		return _storageManager.getUserId();
	}
	
	public String getShortCode() {
		// Returns an empty string rather than null when no short id is stored.
		String value=_storageManager.getShortUserId();
		if (value==null)
			value="";
		return value;
	}

	public byte[] getConfiguration() {
		return _assetManager.getConfigurationData();
	}

	public CommunicationsContext getContext() {
		return _context;
	}

	/**
	 * Sends an asset information request asynchronously; the credit reply is handled by the
	 * signaling branches.
	 */
	public void updateRemoteCredit() {
		if (isReachable()) {
			try {
				this._conn.setSignalingLayer();
				ProtocolMessageItem msg=_rpcInterface.assetInformationRequest();
				this._conn.pushMessage(msg);
				this._conn.sendMessages();
			}
			catch (Exception e) {

			}
		}
	}
	
	/**
	 * Pushes the local credit and configuration to the server in one asynchronous send.
	 */
	public void synchronizeCredit() {
		if (isReachable()) {
			try {
				this._conn.setSignalingLayer();
				this.enqueueSynchronizeCredit();
				this._conn.sendMessages();
			}
			catch (Exception e) {

			}
		}
	}

	/**
	 * Sends whatever is already queued, for example packets left behind by protocolPushMessage or
	 * by the serialized game data calls with send_data false.
	 */
	public void connectForPendingMessages() {
		if (isReachable()) {
			try {
				this._conn.setSignalingLayer();
				this._conn.sendMessages();
			}
			catch (Exception e) {

			}
		}		
	}
	
	/**
	 * Only queues the credit packet, so the caller must send it; sendGameStatus does the same
	 * inside its own batch.
	 */
	public void enqueueSynchronizeCredit() {
		String sAmount=String.valueOf(_assetManager.getCredit());
		String sConfig=_assetManager.getConfigurationDataBase64();
		ProtocolMessageItem msg=_rpcInterface.sendCredit(sAmount, sConfig);
		this._conn.pushMessage(msg);
	}
	
	public int getCredit() {
		return _assetManager.getCredit();
	}

	public void setCredit(int value) {
		// Each credit change, whether set, added or subtracted, raises a "credit"/"update"
		// notification so listeners can refresh.
		_assetManager.setCredit(value);
		getNotificationManager().sendEvent("credit", "update", "facade", "");
	}

	public void addCredit(int delta) {
		_assetManager.addCredit(delta);
		getNotificationManager().sendEvent("credit", "update", "facade", "");
	}

	public void subCredit(int delta) {
		_assetManager.subCredit(delta);
		getNotificationManager().sendEvent("credit", "update", "facade", "");
	}

	public void deleteActivatedCode() {
		// Removing this key allows activateCode to send again.
		this._storageManager.deleteConfigurationParameter(__ALREADY_ACTIVATED_SHORT_CODE_VAR);
	}

	public boolean hasActivatedCode() {
		return this._storageManager.isDefinedParameter(__ALREADY_ACTIVATED_SHORT_CODE_VAR);
	}

	//Code verification

	public int activateCode(String shortCode) throws Exception {
		// Same as the two-argument form with reward 0.
		int result=this.activateCode(shortCode, 0 );
		return result;
	}
	
	public int activateCode(String shortCode,int reward) throws Exception {
		// Result codes: -1 when offline, -3 when a code is already activated or an exception
		// occurs before sending finishes, and 0 once the synchronous round trip completed.
		int result=-3;
		if (isReachable()==false)
			result=-1;
		else {
			try {
				if (hasActivatedCode()==false) {
					ProtocolMessageItem packet=this._rpcInterface.checkCode(shortCode,reward);
					this._conn.pushMessage(packet);
					this._conn.setSignalingLayer();
					Vector<ProtocolMessageItem> arrayResult=this._conn.sendMessagesSynchronousNoHandler();
					result=0; //OK
					for (ProtocolMessageItem responsePacket:arrayResult) {
						// The server's ACK for this packet's own sequence id carries nothing to
						// process and is skipped.
						if (packet.seqId.equals(responsePacket.seqId) && "ACK".equals(responsePacket.command)) {
							continue;
						}
						else if ("AC".equals(responsePacket.command)) {
							// An AC reply with one element is the reward: it is added to credit
							// and also stored under CODE_REWARD. Other replies go to the
							// connection's signaling handler.
							if (responsePacket.payload.size()==1) {
								//Correct code credit update
								try {
									int amount=Integer.parseInt(responsePacket.payload.elementAt(0));
									_assetManager.addCredit(amount);
									this._storageManager.setIntConfigurationParameter("CODE_REWARD", amount);
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						else {
							this._conn.handleIncomingSignalingMessage(responsePacket);
						}
					}
				}
			}
			catch (Exception e) {

			}
		}
		return result;
	}

	public ConnectionManager getConnectionManager() {
		return this._conn;
	}

	public void setGlobalPoints(long points) {
		// Global points are stored as a long; getGlobalPoints returns 0 while the key is
		// undefined.
		this._storageManager.setLongConfigurationParameter(__VAR__GLOBAL_POINTS, points);
	}
	
	public long getGlobalPoints() {
		long result=0;
		if (this._storageManager.isDefinedParameter(__VAR__GLOBAL_POINTS))
			result=this._storageManager.getLongConfigurationParameter(__VAR__GLOBAL_POINTS);
		return result;
	}
	
	public void setPointAndStars(int world,int stage,int stagePoints,int stars) {
		// Stores the given values as one achievement, overwriting both keys of that world and
		// stage.
		GameStageAchievement item=new GameStageAchievement();
		item.points=stagePoints;
		item.stars=stars;
		this.saveAchievement(world, stage, item);
	}

	public int getStars(int world,int stage) {
		int result=0;
		// getAchievement always returns a new object, so the stored value is what gets returned.
		GameStageAchievement item=this.getAchievement(world, stage);
		if (item!=null) {
			result=item.stars;
		}
		return result;
	}

	public int getPoints(int world,int stage) {
		int result=0;
		GameStageAchievement item=this.getAchievement(world, stage);
		if (item!=null) {
			result=item.points;
		}
		return result;
	}

	public void updateServerEndpoint(String endpoint) {
		// Persisting first means initFacade will reapply this endpoint on the next start, even if
		// the app was created with a different one.
		this._context.getPersonalStorage().setConfigurationParameter(__WB_SERVER_ENDPOINT, endpoint);
		this._conn.configureEndPoint(endpoint);
	}

	public PersonalStorageFacade getStorageManager() {
		return this._storageManager;
	}

	public boolean isReachable() {
		// Reachability comes from the context; most senders here do nothing while it is false.
		return this._context.isReachable();
	}

	protected void saveAlerts() {
		// Rewrites the whole queue through Java serialization, so AlertData must be Serializable;
		// errors are printed and the file may stay stale.
		String fileName = this._context.getFileUtils().getFolderPath(__ALERTS_STORAGE_BUCKET_FILENAME);
		try {
			ObjectOutputStream oStream = new ObjectOutputStream(new FileOutputStream(fileName));
			oStream.writeObject(this._alertBucket);
			oStream.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void loadAlerts() {
		// The existence check uses the bare file name while the read resolves it through
		// getFolderPath. On success the live queue object is replaced, keeping the capacity it had
		// when it was saved.
		if (this._context.getFileUtils().existsFile(__ALERTS_STORAGE_BUCKET_FILENAME)) {
			try {
				String fileName=this._context.getFileUtils().getFolderPath(__ALERTS_STORAGE_BUCKET_FILENAME);
				ObjectInputStream iStream=new ObjectInputStream(new FileInputStream(fileName));
				this._alertBucket=(ArrayBlockingQueue<AlertData>) iStream.readObject();
				System.out.println("Number of alerts:"+this._alertBucket.size());
				iStream.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void dumpConfigurationContents() {
		try {
			this._storageManager.dumpContents();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getActiveThreadCount() {
		return this._conn.getActiveThreadCount();
	}
	
	public int getThreadCount() {
		return this._conn.getThreadCount();
	}
	
	/**
	 * On Android the fingerprint is the installed package file's size in uppercase hex: 1,048,576
	 * bytes give "100000". Other platforms send a fixed string. It is sent with the register
	 * request in checkRegistration.
	 */
	public String getApplicationFingerprint() {
		StringBuffer buff=new StringBuffer();
		if (_context.getPlatform()==CommunicationsContext.__TYPE_PLATFORM_ANDROID) {
			AndroidCommunicationsContext aCtx=(AndroidCommunicationsContext) _context;
			String packagePath = aCtx.getAndroidContext().getPackageResourcePath();
			File apkFile = new File(packagePath);
			String fingerprint=Long.toHexString(apkFile.length());
			fingerprint=fingerprint.toUpperCase();
			buff.append(fingerprint);
		}
		else {
			buff.append("AXGS665AFZCJAFF");
		}
		return buff.toString();
	}

	public boolean isC2MCompatible() {
		return true;
	}

	public boolean hasBeenNotificationRegistered() {
		// True only after a successful registerNotificationCredentials send and until
		// unregistering.
		return this._storageManager.getBoolConfigurationParameter(__VAR_C2M_ID_FLAG);
	}

	public boolean isDefinedNotificationToken() {
		return this._storageManager.isDefinedParameter(__VAR_C2M_ID);
	}

	public void storeNotificationToken(String token) {
		// Stores the token locally only; registerNotificationCredentials is what sends it to the
		// server.
		this._storageManager.setConfigurationParameter(__VAR_C2M_ID, token);
	}

	public String getNotificationToken() {
		return this._storageManager.getConfigurationParameter(__VAR_C2M_ID);
	}

	/**
	 * The flag is set only if queueing and sending did not throw, so an offline call leaves it
	 * unchanged.
	 */
	public void registerNotificationCredentials(String token) {
		if (isReachable()) {
			try {
				this._conn.setSignalingLayer();
				ProtocolMessageItem msg=this._rpcInterface.msgRegisterNotificationToken(token);
				this._conn.pushMessage(msg);
				this._conn.sendMessages();
				this._storageManager.setBoolConfigurationParameter(__VAR_C2M_ID_FLAG, true);
			}
			catch (Exception e) {

			}
		}
	}

	public void unregisterNotificationToken() {
		if (isReachable()) {
			try {
				this._conn.setSignalingLayer();
				ProtocolMessageItem msg=this._rpcInterface.msgUnregisterNotification();
				this._conn.pushMessage(msg);
				this._conn.sendMessages();
				this._storageManager.setBoolConfigurationParameter(__VAR_C2M_ID_FLAG, false);
			}
			catch (Exception e) {

			}
		}
	}

	public void setMeFacebook(String id,String name) {
		// Kept only in memory as a new FacebookFriend; it is not persisted.
		this._meFacebook=new FacebookFriend();
		this._meFacebook.id=id;
		this._meFacebook.name=name;
	}

	public FacebookFriend getMeFacebook() {
		return _meFacebook;
	}

	public void setFacebookUser(String facebookIdentifier) {
		// The same key is written when an FBM signaling message arrives, and it is read by
		// synchronizeFacebookMapping.
		this._storageManager.setConfigurationParameter(__FB_CONFIGURATION_ID, facebookIdentifier);
	}

	public boolean isSetFacebookUser() {
		return this._storageManager.isDefinedParameter(__FB_CONFIGURATION_ID);
	}

	public String getFacebookUser() {
		return this._storageManager.getConfigurationParameter(__FB_CONFIGURATION_ID);
	}

	/**
	 * Expects a JSON object whose "data" array holds objects with "id" and "name". The ids are
	 * sent synchronously to the server, and the returned array is matched to the friends by index
	 * to set internalId. The result lists known friends first, keeping relative order: A unknown,
	 * B known, C known gives B, C, A. On error it returns the list as built so far, or null if
	 * parsing failed before the list existed.
	 */
	public ArrayList<FacebookFriend> parseFriendList(String response) {
		ArrayList<FacebookFriend> friendArrayList=null;
		try {
			JSONObject jObject=new JSONObject(response);
			JSONArray friendList=jObject.getJSONArray("data");
			friendArrayList=new ArrayList<FacebookFriend>();
			int i;
			if (friendList.length()>0) {
				for (i=0;i<friendList.length();i++) {
					JSONObject friend=friendList.getJSONObject(i);
					FacebookFriend fObject=new FacebookFriend();
					fObject.id=friend.getString("id");
					fObject.name=friend.getString("name");
					friendArrayList.add(fObject);
				}
			}
			String[] fbUsers=new String[friendArrayList.size()];
			for (i=0;i<friendArrayList.size();i++) {
				fbUsers[i]=friendArrayList.get(i).id;
			}
			// Blocking network call; it returns null when offline, so every internalId then stays
			// null.
			String[] internal=this.getPlayersFromFacebookUserListSynchronous(fbUsers);
			if (internal!=null) {
				for (i=0;i<internal.length;i++) {
					FacebookFriend friend=friendArrayList.get(i);
					if (internal[i]!=null && "".equals(internal[i])==false) {
						friend.internalId=internal[i];
					}
				}
			}
			//Friends known to the server first
			ArrayList<FacebookFriend> sortedFriends=new ArrayList<FacebookFriend>();
			// Two passes form a stable partition without sorting.
			for (FacebookFriend friend:friendArrayList) {
				if (friend.internalId!=null)
					sortedFriends.add(friend);
			}
			for (FacebookFriend friend:friendArrayList) {
				if (friend.internalId==null)
					sortedFriends.add(friend);
			}
			friendArrayList.clear();
			friendArrayList=sortedFriends;
		}
		catch (Exception e) {
			e.printStackTrace();
		}	
		return friendArrayList;
	}

	/**
	 * Sends the stored mapping only when one exists and the network is reachable.
	 */
	public void synchronizeFacebookMapping() {
		String bfMapping=this.getFacebookUser();
		if (bfMapping!=null && "".equals(bfMapping)==false) {
			if (isReachable() ) {
				try {
					this._conn.setSignalingLayer();
					ProtocolMessageItem msg=this._rpcInterface.facebookMapping(bfMapping);
					this._conn.pushMessage(msg);
					this._conn.sendMessages();
				}
				catch (Exception e) {

				}
			}
		}
	}

	public void handleAssetSentNotification(String assetId) {
		// Raised when the server confirms delivery of an asset this client sent.
		this.getNotificationManager().sendEvent("asset", "ack", "core",assetId);
	}
	
	public void handleAssetMessageNotification(String assetId,String assetPayload) {
		// An empty payload raises no event, but the asset is still deleted on the server, so it is
		// consumed either way.
		if (assetPayload==null || "".equals(assetPayload)) {

		}
		else {
			String eventType="asset";
			this.getNotificationManager().sendEvent(eventType, "received", assetId, assetPayload);
			System.out.println("Received Asset message notification. Id:"+assetId+" ASSET:"+assetPayload);
		}
		this.sendDeleteAsset(assetId);
	}

	public void deleteResourceItem(String resourceName) {
		// Deletes only under the storage prefix, matching the inStorage files.
		String destinationFile=__STORAGE_FILES+resourceName;
		this.getContext().getFileUtils().deleteFile(destinationFile);
	}
	
	protected EncryptionCodec getSerializerEncoder() {
		// The key depends on the device id, so that id must be stable between writing and reading
		// storage files.
		return isEncryptedSerialization()?new StringXORCharCodec(__PADDING_A+_context.getDeviceId()+__PADDING_B):(new NoEncryptionCodec());
	}

	/**
	 * Write path: encrypt the array, write it to a ".tmp" file, and rename it over the target only
	 * if the write succeeded. The return values of encrypt and decrypt are not used; the code
	 * relies on them changing the array in place, and the final decrypt hands the caller's array
	 * back in its original form. Files outside storage are written unencrypted with the same
	 * temp-and-rename steps.
	 */
	public void serializeResourceItem(String resourceName,byte[] contents,boolean inStorage) {
		String destinationFile;
		if (inStorage)
			destinationFile=__STORAGE_FILES+resourceName;
		else
			destinationFile=resourceName;
		String tmpFile=destinationFile+".tmp";
		if (inStorage) {
			EncryptionCodec codec=this.getSerializerEncoder();
			codec.encrypt(contents);
			if (this.getContext().getFileUtils().createFile(tmpFile, contents))
				this.getContext().getFileUtils().renameFile(tmpFile, destinationFile);
			codec.decrypt(contents);
		}
		else {
			if (this.getContext().getFileUtils().createFile(tmpFile, contents))
				this.getContext().getFileUtils().renameFile(tmpFile, destinationFile);
		}
	}

	public void serializeResourceItem(String resourceName,byte[] contents) {
		// Defaults to the encrypted storage folder.
		this.serializeResourceItem(resourceName, contents,true);
	}
	
	public byte[] unserializeResourceItem(String resourceName) {
		return this.unserializeResourceItem(resourceName, true);
	}
	
	public Object unserializeObjectItem(String resourceName) {
		return this.unserializeObjectItem(resourceName,true);
	}

	/**
	 * Reads the file and decrypts it in place when it lives under storage; the same codec choice
	 * must be in effect as when the file was written.
	 */
	public byte[] unserializeResourceItem(String resourceName,boolean inStorage) {
		byte[] result=null;
		String s=inStorage?__STORAGE_FILES+resourceName:resourceName;
		result=this.getContext().getFileUtils().getDataFileContents(s);
		if (inStorage) {
			EncryptionCodec codec=this.getSerializerEncoder();
			codec.decrypt(result);
		}
		return result;
	}
	
	public boolean existsStorageFile(String resourceName) {
		// Checks only under the storage prefix.
		String destinationFile=__STORAGE_FILES+resourceName;
		return this.getContext().getFileUtils().existsFile(destinationFile);
	}
	
	/**
	 * Reads and decodes like unserializeResourceItem, then deserializes one Java object; any
	 * failure yields null.
	 */
	public Object unserializeObjectItem(String resourceName,boolean inStorage) {
		String destinationFile;
		if (inStorage)
			destinationFile=__STORAGE_FILES+resourceName;
		else
			destinationFile=resourceName;
		byte[] result=this.getContext().getFileUtils().getDataFileContents(destinationFile);
		if (inStorage) {
			EncryptionCodec codec=this.getSerializerEncoder();
			codec.decrypt(result);
		}
		Object o=null;
		try {
			ObjectInputStream iStream=new ObjectInputStream(new ByteArrayInputStream(result));
			o=iStream.readObject();
		}
		catch (Exception e) {

		}
		return o;
	}
	
	public void setFacebookHandler(FacebookPlayerHandler handler) {
		// The handler receives FBFTR player lists from both the asynchronous and the synchronous
		// lookup.
		this._fbHandler=handler;
	}

	/**
	 * Asynchronous lookup; its result arrives later as an FBFTR signaling message forwarded to the
	 * handler.
	 */
	public void getPlayersFromFacebookUserList(String[] players) {
		ProtocolMessageItem msgPacket=this._rpcInterface.msgSendFacebookItemFilter(players);
		this._conn.setSignalingLayer();
		this._conn.pushMessage(msgPacket);
		try {
			this._conn.sendMessagesAsynchronous();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocking lookup that returns the payload of an FBFTR reply and also notifies the handler;
	 * other non-null replies go to the connection's signaling handler. The result is null when
	 * offline, on error, or without an FBFTR reply.
	 */
	public String[] getPlayersFromFacebookUserListSynchronous(String[] players) {
		String[] rList=null;
		boolean reachable=isReachable();
		try {
			if (reachable) {
				this._conn.setSignalingLayer();
				this._conn.pushMessage(_rpcInterface.msgSendFacebookItemFilter(players));
				Vector<ProtocolMessageItem> arrayResult=this._conn.sendMessagesSynchronousNoHandler();
				this._conn.sendMessagesSynchronous();
				for (ProtocolMessageItem responsePacket:arrayResult) {
					if (responsePacket!=null) {
						if ("FBFTR".equals(responsePacket.command)) {
							if (responsePacket.payload.size()>=1) {
								rList=responsePacket.getPayloadStringArray();
								if (_fbHandler!=null)  {
									_fbHandler.notifyActivePlayerList(rList);
								}
							}
						}
						else {
							this._conn.handleIncomingSignalingMessage(responsePacket);
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return rList;
	}


	public MicroLangEnvironment getMicroLangEnvironment() {
		// Created on first use and registered with this facade as the "wb.facade" extension, so
		// scripts can call back into it.
		if (this._microlangRuntime==null) {
			this._microlangRuntime=new MicroLangEnvironment(this._context);
			this._microlangRuntime.addExtension("wb.facade", new FacadeMicroLangRuntimeExtension(this));
		}
		return this._microlangRuntime;
	}
	
	public void mkdir(String foldername) {
		// The existence check takes the bare name, while creation resolves it through
		// getFolderPath.
		if (this._context.getFileUtils().existsFolder(foldername)==false) {
			this._context.getFileUtils().createFolder(this._context.getFileUtils().getFolderPath(foldername));
		}
	}
	
	/**
	 * Extracts each entry under the app folder, skipping names containing "..". Directory entries
	 * are created from the bare entry name, while nested file paths get their parents from
	 * createPath. The result is true only if the whole archive was read without an exception;
	 * closing the ZipInputStream also closes the wrapped stream.
	 */
	public boolean unzipStartupBundle(InputStream is) {
		boolean result=false;
		try {
			ZipInputStream zin=new ZipInputStream(new BufferedInputStream(is));
			ZipEntry entry=null;
			while ( (entry=zin.getNextEntry())!=null) {
				// skip entries that would escape the target folder
				if (entry.getName().contains("..")) {
					continue;
				}
				if (entry.isDirectory()) {
					File temp=new File(entry.getName());
					temp.mkdir();
					continue;
				}
				int BUFFER=2048;
				String eName=entry.getName();
				String fileName=this.getContext().getFileUtils().getFolderPath(eName);
				if (eName.indexOf("/")>0) {
					this.getContext().getFileUtils().createPath(eName);
				}
				int count ;
				byte data[] = new byte[BUFFER];
				// write the files to the disk
				FileOutputStream fos = new FileOutputStream(fileName, false);
				BufferedOutputStream dest = new BufferedOutputStream(fos,
						BUFFER);
				while ((count = zin.read(data, 0, BUFFER)) != -1) {
					dest.write(data, 0, count);
				}
				dest.flush();
				dest.close();
			}
			zin.close();
			result=true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Runs a script in the lazily built environment and returns its result, or null if execution
	 * threw.
	 */
	public Object executeScript(String script) {
		Object result=null;
		try {
			MicroLangEnvironment env=this.getMicroLangEnvironment();
			if (env!=null) {
				result=env.executeProgram(script);
				System.out.println("Program execution result:"+result);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getAssetRepositoryEndpoint() {
		return this.getContext().getPersonalStorage().getConfigurationParameter(_REMOTE_VIDEO_REPO_ENDPOINT_VAR );
	}

	/**
	 * Written when a CMVE message arrives; uploadResource returns null while it is unset.
	 */
	protected void setAssetRepositoryEndpoint(String endpoint) {
		this.getContext().getPersonalStorage().setConfigurationParameter(_REMOTE_VIDEO_REPO_ENDPOINT_VAR,endpoint);
	}

	/**
	 * Holds the running uploader so that abortCurrentUpload, called from another thread, can
	 * cancel it; it is cleared after every upload attempt.
	 */
	LargeFileUploader currentUploader=null;
	
	/**
	 * Blocking upload with query fields derived from time and file size: s2d is the current
	 * milliseconds modulo 10920912, and t2d is s2d minus three times the file length, so s2d 5000
	 * with a 1000-byte file gives t2d 2000. It returns the uploader's last response, or null when
	 * no endpoint is stored.
	 */
	public String uploadResource(String videoFile,String id,String type,HttpOperationProgressListener delegate) {
		String result=null;
		String endpoint=this.getAssetRepositoryEndpoint();
		if (endpoint!=null) {
			endpoint+="upload.large.php?cmd=upload_video_large&id=user="+getLongCode()+"&id="+id+"&type="+type;
			long value=System.currentTimeMillis()%(10920912);
			String s2d=String.valueOf(value);
			File file=new File(videoFile);
			long length=file.length();
			String t2d=String.valueOf(value-3*length);
			endpoint+="&s2d="+s2d;
			endpoint+="&t2d="+t2d;
			LargeFileUploader uploader=new LargeFileUploader(this._context,delegate);
			currentUploader=uploader;
			uploader.sendFileUsingPost(endpoint, videoFile);
			result=uploader.lastResponse;
		}
		currentUploader=null;
		return result;
	}
	
	public void abortCurrentUpload() {
		if (currentUploader!=null)
			currentUploader.cancelPost();
	}

	public String getSegment()  {
		String result=this._storageManager.getConfigurationParameter("_WB_SEGMENT");
		return result;
	}

	/**
	 * The segment string is a set of single-character flags: "AC" contains 'C', so isSegment('C')
	 * is true.
	 */
	public boolean isSegment(char segment) {
		boolean result=false;
		String segmentConfiguration=this.getSegment();
		if (segmentConfiguration!=null) {
			for (int i=0;i<segmentConfiguration.length();i++)
				if (segmentConfiguration.charAt(i)==segment)
					return true;
		}
		return result;
	}

	/**
	 * Reports a purchase asynchronously when reachable; errors are printed only.
	 */
	public void notifyPurchaseNotification(int method, String txnId,int amount,String tierId) {
		if (isReachable() ) {
			try {
				this._conn.setSignalingLayer();
				this._conn.pushMessage(_rpcInterface.msgNotifyPurchaseNotification(method, txnId, amount, tierId));
				this._conn.sendMessages();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same as synchronizeData, but limited to files matching the pattern.
	 */
	public void synchronizeData(String pattern) {
		if (isReachable()) {
			try {
				this._syncManager.syncFiles(pattern);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void syncWithMinimumDelay(int timeBetweenSync,String pattern) {
		if (isReachable()) {
			try {
				this._syncManager.syncFilesWithMinimumDelay(timeBetweenSync,pattern);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * keys and values are parallel arrays, and values must be at least as long as keys. The
	 * current bundle id is added, fb_alias is HTML-encoded, and a credit sync packet travels in
	 * the same batch. Unlike most senders, it does not check reachability.
	 */
	public void sendGameStatus(String[] keys, String[] values) {
		HashMap<String, String> hashmap = new HashMap<String, String>(keys.length + 1);
		for (int i = 0, len = keys.length; i < len; i++) {
			hashmap.put(keys[i], values[i]);
		}
		hashmap.put("bundle", String.valueOf(_syncManager.getBundleId()));
		String alias = hashmap.get("fb_alias");
		if (alias != null) {
			hashmap.put("fb_alias", TextUtils.htmlEncode(alias));
		}
		
		_conn.setSignalingLayer();
		_conn.pushMessage(_rpcInterface.msgGameplayStatus(hashmap));
		String credits = String.valueOf(_assetManager.getCredit());
		String config = _assetManager.getConfigurationDataBase64();
		_conn.pushMessage(_rpcInterface.sendCredit(credits, config));
		try {
			_conn.sendMessages();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getApplication() {
		return this._context.getAppName();
	}
	/**
	 * Returns the application version
	 */
	public String getApplicationVersion() {
		// Version comes from the context's build value.
		return this._context.getBuild();
	}

	public boolean isReachableWifi() {
		return this._context.isReachableWifi();
	}

	public boolean isReachable3G() {
		return this._context.isReachable3G();
	}
	public void setParameter(String name,String value) {
		// Generic access to any configuration key, including the ones this class manages through
		// its constants.
		this._storageManager.setConfigurationParameter(name, value);
	}

	public String getParameter(String name) {
		return this._storageManager.getConfigurationParameter(name);
	}
	public String getApplicationId() {
		return this._storageManager.getApplicationId();
	}
	public boolean hasPersistentInventoryItem(String key) {
		// Inventory calls are thin wrappers over the Inventory created in initFacade.
		return inventory.hasPersistentInventoryItem(key);
	}
	public void setPersistentInventoryItem(String key) {
		inventory.setPersistentInventoryItem(key);
	}
	public void unsetPersistentInventoryItem(String key) {
		inventory.unsetPersistentInventoryItem(key);
	}
	public void addInventoryItemAmount(String key,int delta) {
		inventory.addConsumableItemAmount(key, delta);
	}
	public void setInventoryItemAmount(String key,int amount) {
		inventory.setConsumableItemAmount(key, amount);
	}
	public int getInventoryItemAmount(String key) {
		return inventory.getConsumableItemAmount(key);
	}
	public String getLanguage() {
		return _context.getLanguage();
	}
	public void setLanguage(String languageCode) {
		_context.setLanguage(languageCode);
	}
	public String getMessage(String key) {
		// Looks up strings loaded from strings.json by the remote messages manager.
		String result=_remoteMessageManager.getMessage(key);
		return result;
	}

	public void refreshMessages() {
		// Called at init and whenever a sync updates strings.json.
		this._remoteMessageManager.loadMessagesFromFile(__I18N_MESSAGES_FILENAME);
	}

	public boolean isSetMessage(String key) {
		boolean result=this._remoteMessageManager.isSetMessage(key);
		return result;
	}

	public void setMessage(String key,String value) {
		this._remoteMessageManager.setMessage(key, value);
	}

	/**
	 * Builds an RNKC packet: ranking id, a friends-only flag that is "1" only for a non-empty
	 * list, a fixed 100, then each friend id. With commit_http false the packet stays queued for a
	 * later send. In synchronous mode RNKRC replies are parsed here and others go to the
	 * connection's handler.
	 */
	public void refreshRankingData(int ranking,String[] friend_list,boolean asynchronous,boolean commit_http) {
		if (this.isReachable()) {
			boolean onlyFriend=friend_list==null?false:friend_list.length!=0;
			ProtocolMessageItem packet=new ProtocolMessageItem("RNKC","0");
			packet.appendField(String.valueOf(ranking));
			packet.appendField(onlyFriend?"1":"0");
			packet.appendField(String.valueOf(100));
			if (friend_list!=null) {
				for (String element:friend_list) {
					packet.appendField(element);
				}
			}
			this._conn.setSignalingLayer();
			this._conn.pushMessage(packet);
			if (commit_http) {
				if (asynchronous) {
					try {
						this._conn.sendMessages();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					try {
						Vector<ProtocolMessageItem> arrayResult=this._conn.sendMessagesSynchronousNoHandler();
						for (ProtocolMessageItem responsePacket:arrayResult) {
							if ("RNKRC".equals(responsePacket.command)) {
								this.processRankingMessage(responsePacket);
							}
							else {
								this._conn.handleIncomingSignalingMessage(responsePacket);
							}
						}
					}
					catch (Exception e) {

					}
				}
			}
		}
	}

	/**
	 * The payload holds the ranking id in element 0, the type in element 1, and then one
	 * comma-separated block per entry, using field 2 as id, field 3 as score and optional field 4
	 * as alias. A block "x,y,u42,150,Bob" gives RankingData("u42","Bob",150), and a block with
	 * only four fields gets alias "undefined". Malformed blocks are skipped, and the observer is
	 * notified even when the list is empty.
	 */
	void processRankingMessage(ProtocolMessageItem responsePacket)  {
		ArrayList<RankingData> rankingData=new ArrayList<RankingData> ();
		//Process data and call event
		//Payload: [0]-> Ranking Category [1]-> isFriendRanking [X]-> each ranking
		int ranking=0;
		int type=0;
		if (responsePacket.payload.size()>0)  {
			ranking=Integer.parseInt(responsePacket.payload.elementAt(0));
			type=Integer.parseInt(responsePacket.payload.elementAt(1));
			for (int i=2;i<responsePacket.payload.size();i++) {
				try {
					String block=responsePacket.payload.elementAt(i);
					if (block!=null) {
						String[] elements=block.split(",");
						String alias="undefined";
						if (elements.length>4) {
							if (elements[4]!=null)
								alias=SimpleHtmlEntitiesDecoder.unescapeHTML(elements[4]);
						}
						RankingData data=new RankingData(elements[2],alias,Integer.parseInt(elements[3]));
						rankingData.add(data);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (this._dataRankingObserver!=null) {
			this._dataRankingObserver.updatedRanking(ranking,type,rankingData);
		}
	}
	/**
	 * An empty command returns {"NACK", seqId} without sending. A synchronous call with a response
	 * command returns {command, seqId, payload...} of the last matching reply, and every reply is
	 * passed to handleSignalingMessage. Otherwise it sends asynchronously and returns an empty
	 * array, which is also the result when no reply matched.
	 */
	public String[] sendPackageWithResponseCode(String cmd,String seqId,String[] payload,boolean synchronous,String response_command) {
		String[] result=null;
		if (cmd==null || "".equals(cmd))  {
			result=new String[2];
			result[0]="NACK";
			result[1]=seqId;
		}
		else {
			ProtocolMessageItem packet=new ProtocolMessageItem(cmd,seqId);
			if (payload!=null) {
				for (int i=0;i<payload.length;i++) {
					packet.payload.add(payload[i]);
				}
			}
			this._conn.setSignalingLayer();
			// This switches the connection's mode and leaves it switched for later senders.
			if (synchronous)
				this._conn.setSynchronous();
			else
				this._conn.setAsynchronous();
			this._conn.pushMessage(packet);
			if (synchronous && response_command!=null && response_command.equals("")==false) {
				try {
					Vector<ProtocolMessageItem> rCommands=this._conn.sendMessagesSynchronousNoHandler();
					for (ProtocolMessageItem rPacket:rCommands) {
						if (rPacket!=null && rPacket.command.equals(response_command)) {
							result=new String[rPacket.payload.size()+2];
							result[0]=rPacket.command;
							result[1]=rPacket.seqId;
							for (int i=0;i<rPacket.payload.size();i++)
								result[i+2]=rPacket.payload.elementAt(i);
							this.handleSignalingMessage(rPacket);
						}
						else {
							this.handleSignalingMessage(rPacket);
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else
				try {
					this._conn.sendMessages();
				}
			catch (Exception e) {
				e.printStackTrace();
			}
			if (result==null)
				result=new String[0];
		}
		return result;
	}
	/**
	 * Get the local currency code
	 * @param lowcase
	 * @return
	 */
	public String getCurrencyCode(boolean lowcase) {
		// A stored code wins; otherwise the code comes from the default locale's currency.
		// Lowercasing applies to either source, so a stored "EUR" with lowcase true gives "eur".
		String result;
		if ( this._storageManager.isDefinedParameter(__WB_LOCAL_CURRENCY)) {
			result=this._storageManager.getConfigurationParameter(__WB_LOCAL_CURRENCY);
		}
		else {
			Currency currency=Currency.getInstance(Locale.getDefault());
			String curSymbol=currency.getCurrencyCode();
			result=curSymbol;
		}
		if (lowcase)  {
			result=result.toLowerCase();
		}
		return result;
	}
	/**
	 * Sets the local currency code
	 * @param code
	 */
	public void setCurrencyCode(String code)  {
		// Stored uppercased, so getCurrencyCode() returns, for example, "USD" for an input of
		// "usd".
		this._storageManager.setConfigurationParameter(__WB_LOCAL_CURRENCY,code.toUpperCase());
	}
	/**
	 * Returns the stored currency code
	 * @return
	 */
	public String getCurrencyCode()  {
		return this._storageManager.getConfigurationParameter(__WB_LOCAL_CURRENCY);
	}

	/**
	 * Sent only when reachable and the stored user id has been validated.
	 */
	public void setApplicationMapping(int application,String mapping,String nickname) {
		if (this.isReachable() && this.hasBeenValidated()) {
			try {
				this._conn.setSignalingLayer();
				this._conn.pushMessage(this._rpcInterface.applicationMapping(application, mapping,nickname));
				this._conn.sendMessages();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The command and mapping list must be non-null, in addition to the reachability and
	 * validation checks.
	 */
	public void notifyToApplicationMapping(int application,String command,String[] mappingList) {
		if (this.isReachable() && this.hasBeenValidated() && command!=null && mappingList!=null) {
			try {
				this._conn.setSignalingLayer();
				this._conn.pushMessage(this._rpcInterface.notifyToApplicationMapping(application,command,mappingList));
				this._conn.sendMessages();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void downloadFile(String url,String filename) {
		// Downloads to the app folder path with no options, running the request through the
		// connection's HTTP manager; IO errors are printed only.
		String destination=this._context.getFileUtils().getFolderPath(filename);
		String options="";
		HttpFileDownloadRequest request=new HttpFileDownloadRequest(url,destination,options,_context);
		try {
			this._conn.getHttpConnectionManager().executeGenericHttpRequest(request);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void downloadImageFile(String url,String filename,double d) {
		String destination=this._context.getFileUtils().getFolderPath(filename);
		// Same download path as downloadFile, but passes the fixed options string "scale:64:64" to
		// the request.
		String options="scale:64:64";
		HttpFileDownloadRequest request=new HttpFileDownloadRequest(url,destination,options,_context);
		try {
			this._conn.getHttpConnectionManager().executeGenericHttpRequest(request);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public int getLifespanDuration() {
		// Lifetime is the stored total plus the current session: 3600 stored and a 60-unit session
		// give 3660.
		int totalTime=this._storageManager.getIntConfigurationParameter(__APP_PLAYER_LIFESPAN);
		totalTime+=this.getSessionDuration();
		return totalTime;
	}
	public int getRecency() {
		// Difference between the current and previous session values, with 0 when no previous
		// session is stored: 5000 and 4000 give 1000.
		int current=this._storageManager.getIntConfigurationParameter(__APP_SESSION_ID);
		int prior=this._storageManager.getIntConfigurationParameter(__APP_PREVIOUS_SESSION_ID);
		return prior==0?0:(current-prior);
	}
	
	public String getSessionId() {
		String value=this._storageManager.getConfigurationParameter(__APP_SESSION_DAILY_ID);
		return value;
	}

	public String getDailySesionId() {
		String value=this._storageManager.getConfigurationParameter(__APP_SESSION_DAILY_ID);
		return value;
	}

	/**
	 * Queues a download request for the user's saved data and sends it only when send_data is
	 * true; the data comes back as a DDSR message and reaches onDataReady.
	 */
	public void downloadSerializedGameData(String user_id,boolean send_data) {
		if (this.isReachable() && this.hasBeenValidated() && user_id!=null) {
			try {
				this._conn.setSignalingLayer();
				ProtocolMessageItem item=this._rpcInterface.downloadDataSynchronizationRequest(user_id);
				this._conn.pushMessage(item);
				if (send_data) {
					this._conn.setAsynchronous();
					this._conn.sendMessages();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Upload counterpart with the same validation checks and the same queue-only option.
	 */
	public void uploadSerializedGameData(String user_id,String data,boolean send_data) {
		if (this.isReachable() && this.hasBeenValidated() && user_id!=null) {
			try {
				this._conn.setSignalingLayer();
				ProtocolMessageItem item=this._rpcInterface.uploadDataSynchronization(user_id, data);
				this._conn.pushMessage(item);
				if (send_data) {
					this._conn.setAsynchronous();
					this._conn.sendMessages();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void showInfoBox(String title,String message) {
		// The info box is shown by the context.
		this._context.showInfoBox(title, message);
	}
	
	/**
	 * Returns if the current info box is visible or not
	 * @return
	 */
	
	public boolean isVisibleInfoBox() {
		return this._context.isVisibleInfoBox();
	}
	
	
	public boolean showInfoCancelOKBox(String title,String message,String ok_button,String cancel_button) {
		// Always returns false in this class.
		return false;
	}

	public void showLoading() {
		
	}
	
	public void closeLoading() {
	
	}

	/**
	 * Opens the named file from the app folder and extracts it with unzipStartupBundle; it does
	 * nothing when the file is absent.
	 */
	public void unzipFile(String filename) {
		FileUtils fUtils=_context.getFileUtils();
		if (fUtils.existsFile(filename)) {
			try {
				FileInputStream fis=new FileInputStream(fUtils.getFolderPath(filename));
				this.unzipStartupBundle(fis);
				fis.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}
	
	public void openURL(String url) {
		this._context.openUrl(url);
	}
	
	/**
	 * Always flushes the event builder. An upload round happens only when sending is enabled, the
	 * network is reachable, and either this is the fifth call or the time limit has passed. A
	 * non-empty live bucket is rotated first, then each bucket file is uploaded in sorted name
	 * order, each as its own data-layer send. cleanup runs afterwards unless an exception was
	 * thrown earlier.
	 */
	public void sendEvents() {
		try {
			EventStorageBucket bucket=this.getStorageBucket();
			this._eventBuilder.flush();
			if (_activeEventSend && isReachable()) {
				long currentTimestamp=TimeServer.getTimestamp();
				long diff=currentTimestamp-this._lastTimeReference;
				this._sendEventCall++;
				// With limits of 5 calls and 1200 units, calls one to four inside the window only
				// increment the counter, while the fifth resets both the counter and the time
				// reference.
				if (this._sendEventCall>=__MAX_SENDCALL || diff>__MAX_SECONDS_SENDCALL_TIMEOUT) {
					this._sendEventCall=0;
					this._lastTimeReference=currentTimestamp;
					this._conn.setDataLayer();
					String baseBucket="_wbdb/"+bucket.getBucketName();
					long basefilesize=this._context.getFileUtils().getFileSize(baseBucket);
					if (basefilesize>0)
						bucket.doRotateLogComplete(false);
					Vector<String> sortedArray=bucket.getBucketFiles();
					Collections.sort(sortedArray);
					for (String file:sortedArray) {
						boolean validFile=true;
						// The live bucket file is uploaded only when it held data before rotation.
						if (file.equals(bucket.getBucketName()))
							validFile=basefilesize>0;
						if (validFile) {
							this._conn.pushMessage(this._rpcInterface.uploadFile(file, "_wbdb/"+file, "lang:en", 'D'));
							this._conn.sendMessages();
						}		
					}
				}
			}
			this._eventBuilder.cleanup();
		}
		catch (Exception e) {
	
		}
	}
	@Override
	public void onDataReady(String data) {
		if (this._dataSynchronizatonObserver!=null) {
			this._dataSynchronizatonObserver.onDataReady(data);
		}
	}
	public EventBuilder getEventBuilder() {
		return this._eventBuilder;
	}
	public String formatNumber(int number) {
		 // Uses the default locale's grouping, so 1234567 becomes "1,234,567" under a US English
		 // locale.
		 NumberFormat nf_us = NumberFormat.getInstance(Locale.getDefault());
		 String number_us= nf_us.format(number);
		 return number_us;
	}
	/**
	 * A length of 0 means up to the end, and the end is clamped to the string length: for
	 * "abcdef", (2,3) gives "cde" and (2,10) gives "cdef". pos is not clamped, and offsets count
	 * Java chars. A null message gives "".
	 */
	public String getUnicodeSubstring(String message,int pos,int length) {
		String s;
		if (message==null) {
			s="";
		}
		else {
			if (length==0) {
				s=message.substring(pos);
			}
			else {
				int npos=pos+length;
				if (npos>=message.length())
					npos=message.length();
				s=message.substring(pos, npos);
			}
		}
		return s;
	}
	public int getSessionCount() {
		// Always 1 in this class.
		return 1;
	}
	/**
	 * Stores a locally created alert with the same bounded drop-oldest insertion as
	 * handleAlertMessage, but without notifying the observer and regardless of
	 * _enableAlertStorage.
	 */
	public void pushAlert(String type,String message, String[] payload) {
		AlertData alert=new AlertData(type, message);
		if (payload!=null && payload.length>0) {
			for (int i=0;i<payload.length;i++)
				alert.payload.add(payload[i]);
		}
		if (this._alertBucket.size()>=__MAX__STORED_ITEMS)
			this._alertBucket.poll();
		synchronized (_alertBucket) {
			this._alertBucket.offer(alert);
			saveAlerts();
		}
	}
	
	public void storeSystemEnvironmentParameters() {
		this._storageManager.setConfigurationParameter(_CACHE_CM_MODEL, this._context.model);
		this._storageManager.setConfigurationParameter(_CACHE_CM_NAME, this._context.name);
		this._storageManager.setConfigurationParameter(_CACHE_CM_SVER, this._context.systemVersion);
		this._storageManager.setConfigurationParameter(_CACHE_CM_SNAME, this._context.systemName);
		this._storageManager.setConfigurationParameter(_CACHE_CM_COUNTRY, this._context.countryCode);
		// The platform code is fixed to "A" in this class, whatever the context reports.
		this._storageManager.setConfigurationParameter(_CACHE_CM_PLATFORM, "A");
	}
	
	public long getTimestamp() {
		return TimeServer.getTimestamp();
	}
	
	public long getIntYYMMDD(int daysAgo) {
		return TimeServer.getIntYYMMDD(daysAgo);
	}
	
	public void setBundleId(int bundle) {
		this._syncManager.setBundleId(bundle);
	}
	
	public void showRateApplication() {
	}
	
	public int getRateApplicationStatus() {
		return 0;
	}
	
	public int getTimeSinceLastRate() {
		return 0;
	}
	
	/**
	 * Moves a plain file to an encoded destination with the serializer codec and then deletes the
	 * original; a missing source does nothing.
	 */
	public void encodeFileContents(String originalPath,String destinationPath) {
		if (this._context.getFileUtils().existsFile(originalPath)) {
			byte[] inData=this._context.getFileUtils().getDataFileContents(originalPath);
			this._context.getFileUtils().setEncodedFileContents(this.getSerializerEncoder(), destinationPath,inData);
			this._context.getFileUtils().deleteFile(originalPath);
		}
	}
	
	public String getEncodedFileContents(String originalPath) {
		// Decodes with the current serializer codec and reads the bytes as UTF-8, returning "" if
		// that fails.
		byte[] bContents=this._context.getFileUtils().getEncodedFileContents(this.getSerializerEncoder(), originalPath);
		String s;
		try {
			s = new String(bContents,"UTF-8");
		} 
		catch (Exception e) {
			e.printStackTrace();
			s="";
		}
		return s;
	}
	
	public void cancelAllLocalSystemMessages() {
		this._context.cancelAllLocalSystemMessages();
	}
	
	public void cancelLocalSystemMessageById(String messageId) {
		this._context.cancelLocalSystemMessageById(messageId);
	}
	
	public String registerLocalNotificationMessage(String message_key,int show_delay,int badgeNumber,String sAction) {
		return this._context.registerLocalNotificationMessage(message_key, show_delay,badgeNumber,sAction);
	}
	
	/**
	 * Uses form encoding, so "a b&c" becomes "a+b%26c"; a null input is returned unchanged.
	 */
	public String escapeStringUrl(String url) {
		String result=url;
		if (url!=null) {
			try {
				result=URLEncoder.encode(url,"UTF-8"); 
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	//Internal communication commands
	public void setProtocolConnectionAsyncronous() {
		// The protocol methods below expose the raw connection steps (mode, layer, push, send) so
		// callers can assemble their own batches.
		this._conn.setAsynchronous();
	}
	
	public void setProtocolConnectionSynchronous() {
		this._conn.setSynchronous();
	}

	public void protocolSendMessages() {
		try {
			this._conn.sendMessages();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends an RR packet carrying the current bundle id synchronously and discards the replies.
	 */
	public void protocolRefreshSyncTable() {
		try {
			ProtocolMessageItem packet=new ProtocolMessageItem("RR","0");
			packet.payload.add(String.valueOf(this._syncManager.getBundleId()));
			this._conn.setSignalingLayer();
			this._conn.pushMessage(packet);
			this._conn.sendMessagesSynchronousNoHandler();
		}
		catch  (Exception e) {
			e.printStackTrace();
		}
	}

	public void setProtocolSignallingLayer() {
		this._conn.setSignalingLayer();
	}

	public void setProtocolDataLayer() {
		this._conn.setDataLayer();
	}

	public void protocolPushMessage(String cmd,String seq_id,String[] payload) {
		// Only queues the packet on whatever layer is currently selected; a later send is needed.
		ProtocolMessageItem packet=new ProtocolMessageItem (cmd,seq_id);
		if (payload!=null) {
			for (int i=0;i<payload.length;i++) {
				packet.payload.add(payload[i]);
			}
		}
		this._conn.pushMessage(packet);
	}

	/**
	 * Parses a message from text and feeds it to the connection as if it had arrived from the
	 * server, so it is dispatched without any network traffic.
	 */
	public void sendLocalProtocolMessage(String message)  {
		if (message!=null) {
			SimpleMessageParser parser=new SimpleMessageParser();
			ProtocolMessageItem packet=parser.parseItem(message);
			if (packet!=null) {
				try {
					//Process message
					this._conn.handleIncomingSignalingMessage(packet);
				}
				catch (Exception e) {
					e.printStackTrace();
				}	
			}
		}
	}
	public String getHttpSynchronousGetRequest(String urlString) {
		// Direct HTTP GET through HttpRequest, outside the message protocol.
		String result=HttpRequest.executeGetRequest(urlString);
		return result;
	}

}
