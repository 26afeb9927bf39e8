/*
 * onCreate starts the services in a fixed order, and the lifecycle callbacks are then passed to
 * the engine, the native interface and the other managers. The static instance and flags are read
 * by the engine and the native side. Each NativeHandler method wraps a communications callback in
 * a Runnable queued on the engine. isFirstTime links onEngineStarted to onResize, so the native
 * scene starts once per new surface. A back press travels to the native game as a key event, and
 * the game answers through __onBackPressed.
 */
package com.aldemex.gameengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.aldemex.ads.AdsManager;
import com.aldemex.aguilaroja.R;
import com.aldemex.cinterface.AndroidInterface;
import com.aldemex.cinterface.CommunicationsFacadeEventsBridge;
import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.communications.context.AndroidCommunicationsContext;
import com.aldemex.social.SocialManager;
import com.aldemex.sound.SoundManager;
import com.aldemex.store.StoreHelper;
import com.aldemex.wappier.WappierInterface;
import com.chartboost.sdk.Chartboost;

import sdk.wappier.com.Wappier;

/**
 * The game's activity: starts the communications facade, the native interface, the engine, sound,
 * ads and Wappier, and passes lifecycle and back to them.
 */
public class GameActivity extends Activity {

	public static GameActivity instance;
	public static boolean isFirstTime, renderHigh, retina, iPad;

	public AdsManager adsManager;
	public WappierInterface wappierInterface;

	/**
	 * One handler object serves all five roles; the other four fields refer to the same instance.
	 */
	public final NativeHandler handlerData = new NativeHandler();
	public final NativeHandler handlerInventory = handlerData;
	public final NativeHandler handlerAlert = handlerData;
	public final NativeHandler handlerRegistration = handlerData;
	public final NativeHandler handlerRanking = handlerData;

	/** Hands the communications events to the native game, on the GL thread. */
	public static class NativeHandler {

		public void onDataReady(final String data) {
			// The arguments are captured as final locals, and the bridge call runs later on the
			// engine's thread, not on the caller's.
			GameEngine.sharedEngine().queueEvent(new Runnable() {
				public void run() {
					CommunicationsFacadeEventsBridge.nOnDataReady(data);
				}
			});
		}

		public void onUpdateInventory(final String item, final int howMuch, final String cause) {
			GameEngine.sharedEngine().queueEvent(new Runnable() {
				public void run() {
					CommunicationsFacadeEventsBridge.nOnUpdateInventory(item, howMuch, cause);
				}
			});
		}

		public void handleAlertMessage(final String alert, final String alertId, final String[] data) {
			GameEngine.sharedEngine().queueEvent(new Runnable() {
				public void run() {
					CommunicationsFacadeEventsBridge.nHandleAlertMessage(alert, alertId, data);
				}
			});
		}

		public void registrationSuccessful(final String longCode) {
			GameEngine.sharedEngine().queueEvent(new Runnable() {
				public void run() {
					CommunicationsFacadeEventsBridge.nRegistrationSuccessful(longCode);
				}
			});
		}

		public void updatedRanking(final int gameCode, final int matchCode, final String[] scores) {
			GameEngine.sharedEngine().queueEvent(new Runnable() {
				public void run() {
					CommunicationsFacadeEventsBridge.nUpdatedRanking(gameCode, matchCode, scores);
				}
			});
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		instance = this;

		GameEngine engine = GameEngine.sharedEngine();
		// The engine is initialized here but started only after the facade and the native
		// interface exist.
		engine.init(this);

		// The facade comes first: initInterface binds the events bridge only when a facade exists
		ConnectivityFacade facade = ConnectivityFacade.getInstance(getApplication(), GameEngine.getString("game_server_endpoint"),
				getString(R.string.app_name), ConnectivityFacade.__APP_BUCKET_ID);
		((AndroidCommunicationsContext) facade.getContext()).mainActivity = this;
		// The communications context gets the launcher icon and this activity class to use for its
		// notifications.
		facade.getContext().notifIconId = R.drawable.ic_launcher;
		facade.getContext().notifReceiver = GameActivity.class;

		AndroidInterface.initInterface(getApplication());

		engine.start();
		SoundManager.getSoundManager().initSoundManager(this, 8);

		adsManager = new AdsManager();
		// The ads manager must exist before its delegate can be handed to Chartboost.
		Chartboost.setDelegate(adsManager.cb_delegate);

		wappierInterface = new WappierInterface();
		Wappier.getInstance().startSession(this);

		SocialManager.init(this, savedInstanceState);
		StoreHelper.initialize(this, StoreHelper.getKey());

	}

	/**
	 * The first surface exists: the next onResize starts the native scene (GameEngine sets
	 * isFirstTime again when a new surface replaces a lost one).
	 */
	public void onEngineStarted() {

		isFirstTime = true;

	}

	public void onResize(int width, int height) {

		// Retina doubles the engine scale: a 1280 x 720 surface gets scale 2.0, otherwise 1.0. The
		// scale is refreshed on every resize.
		float scale = retina ? 2.0f : 1.0f;
		GameEngine engine = GameEngine.sharedEngine();
		engine.scaleX = engine.scaleY = scale;

		if ( isFirstTime ) {

			// Cleared before initCScene, so later resizes of the same surface only update the
			// scale.
			isFirstTime = false;
			AndroidInterface.initCScene(width, height, scale, true, true, iPad);

		}

	}

	@Override
	public void onBackPressed() {

		// The native game decides; when it says so, __onBackPressed does the activity's own back
		GameEngine.sharedEngine().addEvent(KeyEvent.KEYCODE_BACK);

	}

	/**
	 * Calls Activity's own back behavior, bypassing this class's override, which would only queue
	 * another key event.
	 */
	public void __onBackPressed() {

		super.onBackPressed();

	}

	@Override
	protected void onPause() {

		super.onPause();
		GameEngine.sharedEngine().pause();
		AndroidInterface.pauseAndroidInterface();
		AndroidInterface.pauseCScene();
		Wappier.getInstance().onPause();
		SocialManager.onPause();

	}

	@Override
	protected void onResume() {

		super.onResume();
		GameEngine.sharedEngine().resume();
		AndroidInterface.resumeAndroidInterface();
		Wappier.getInstance().onResume();
		SocialManager.onResume();

	}

	@Override
	protected void onStart() {

		super.onStart();
		SocialManager.onStart();

	}

	@Override
	protected void onStop() {

		super.onStop();
		SocialManager.onStop();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		SocialManager.onSaveInstanceState(outState);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// StoreHelper sees the result first, and SocialManager gets it only when StoreHelper
		// returns false, so no result goes to both.
		if ( !StoreHelper.onActivityResult(requestCode, resultCode, data) )
			SocialManager.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		AndroidInterface.unloadAndroidInterface();
		SocialManager.onDestroy();
		// Drops the store singleton set up by StoreHelper.initialize in onCreate.
		StoreHelper.destroySingleton();

	}

}
