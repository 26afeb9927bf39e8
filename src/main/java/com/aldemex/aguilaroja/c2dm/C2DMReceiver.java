/*
 * Handles C2DM broadcasts. A registration intent passes the registration id to ConnectivityFacade,
 * which stores it and then registers it. A message intent makes the facade fetch pending messages
 * and then posts a notification that carries the pending alert count and opens GameActivity.
 * onReceive sets the shared facade reference and the notification manager before dispatching, and
 * every other method relies on both being set.
 */
package com.aldemex.aguilaroja.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.gameengine.GameActivity;

public class C2DMReceiver extends BroadcastReceiver {
	
	String TAG = "C2DM Receiver";
	/**
	 * Static, so every receiver instance shares it; each onReceive call fetches the singleton
	 * again.
	 */
	private static ConnectivityFacade cFacade = null;
	
	public final static int NOTIFY_PUSH_ID  = 1338;
	public static final String SENDER_ID = "YOUR_SENDER_ID";
	/**
	 * Per-instance and only assigned in onReceive, so notifyC2DMTest works only on an instance
	 * whose onReceive already ran.
	 */
	private NotificationManager mgr=null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w(TAG, "Message Received!");
		cFacade = ConnectivityFacade.getInstance();
		mgr=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		String action = intent.getAction();
		// Any other action falls through both branches and is ignored.
		if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
	    	handleRegistration(context, intent);
	    } 
		else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
	    	handleMessage(context, intent);
	    }
	}
	
	public void handleRegistration(Context context, Intent intent) {
	    String registration = intent.getStringExtra("registration_id"); 
	    String error = intent.getStringExtra("error");
	    String unregistered = intent.getStringExtra("unregistered");
	    // Only one branch runs: an error wins over an unregistration, and the registration id is
	    // used only when neither extra is present.
	    if (error != null) {
	       // Registration failed
	       Log.e(TAG, error);
	    } 
	    else if (unregistered != null) {
	       // unregistration done, new messages from the authorized sender will be rejected
	    } 
	    else if (registration != null) {
	    	  cFacade.storeNotificationToken(registration);
	    	  cFacade.registerNotificationCredentials(registration);
	    }
	 }
	
	public void handleMessage(Context context, Intent intent) {
		// The pending alert count is read after the facade has been asked to fetch pending
		// messages.
		cFacade.connectForPendingMessages();
		int count = cFacade.getPendingAlerts();
		notifyC2DM(context, intent, count);
	}
	
	public void notifyC2DM(Context context, Intent intent, int pendingAlertsCount) {
		// The old Notification constructor takes the icon, the ticker text and the timestamp.
		Notification note = new Notification (cFacade.getContext().notifIconId,
			      "AguilaRoja", System.currentTimeMillis ());
	    // Tapping the notification starts GameActivity, with request code 0 and no flags.
	    PendingIntent pi=PendingIntent.getActivity(context, 0,
	      new Intent(context, GameActivity.class), 0);
	    // Both extras are null when the push carries no such key.
	    String title = intent.getStringExtra("title");
	    String message = intent.getStringExtra("message");
	    note.setLatestEventInfo(context, title,  
	      message,
	      pi);

	       note.number = pendingAlertsCount;
	       // Android reads this as delay then alternating on and off times in ms: wait 500,
	       // vibrate 200, pause 200, vibrate 500.
	       long[] pattern = { 500, 200, 200, 500 };
	       note.vibrate = pattern;
	       // Dismisses the notification once the user taps it.
	       note.flags |= Notification.FLAG_AUTO_CANCEL;
	       // A fixed id makes each new push replace the previous notification instead of stacking.
	       mgr.notify(NOTIFY_PUSH_ID, note);
	}
	
	/**
	 * Posts the same notification as notifyC2DM, but with fixed text and a count of 1.
	 */
	public void notifyC2DMTest(Context context) {
		Notification note = new Notification (cFacade.getContext().notifIconId,
			      "AguilaRoja", System.currentTimeMillis ());
	    PendingIntent pi=PendingIntent.getActivity(context, 0,
	      new Intent(context, GameActivity.class), 0);
	    String title = "title";
	    String message = "message";
	    note.setLatestEventInfo(context, title,  
	      message,
	      pi);

	       int pendingAlertsCount = 1;
	       note.number = pendingAlertsCount;
	       long[] pattern = { 500, 200, 200, 500 };
	       note.vibrate = pattern;
	       note.flags |= Notification.FLAG_AUTO_CANCEL;
	       mgr.notify(NOTIFY_PUSH_ID, note);
	}
	

}
