/*
 * Static front for sharing, login and friend and user queries, with results reported through
 * native callbacks. Facebook work is delegated to FacebookHelper, while the other share accounts
 * go through a system chooser limited to matching send targets. Activity lifecycle events are
 * forwarded to FacebookHelper, and onActivityResult also turns the chooser's result into share
 * callbacks.
 */
package com.aldemex.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.aldemex.gameengine.GameEngine;
import com.aldemex.social.Facebook.FacebookHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SocialManager
{
	/**
	 * Lower-case fragments matched against a send target's package or activity name in
	 * _defaultShare.
	 */
	private static final String MAIL_SHARE_ACT_NAME = "mail";
	private static final String FACEBOOK_SHARE_ACT_NAME = "face";
	private static final String TWITTER_SHARE_ACT_NAME = "twi";
	private static final String SOCIAL_MANAGER_TAG = "SocialManager";
	static private SocialManager _sharedManager = null;
	public static final int SHARE_NONE = 0;
	public static final int SHARE_ACCOUNT_FACEBOOK = 1;
	public static final int SHARE_ACCOUNT_TWITTER = 2;
	public static final int SHARE_ACCOUNT_MAIL = 3;
	private Intent sharingIntent = null;
	
	private SocialManager()
	{
	}

	public static SocialManager sharedManager()
	{
		if (_sharedManager == null)
		{
			_sharedManager = new SocialManager();
		}
		return _sharedManager;
	}

	/**
	 * Declared native, so their bodies come from native code loaded at run time; the helpers call
	 * them to report login, user, friends and share outcomes.
	 */
	public static native void onFriendsGot(String[] friendsArray);
	public static native void onFBUserGot(String friendJSONString);
	public static native void onFBLogged();
	public static native void onLoggedError();
	
	// shares callbacks
	public static native void onShareStart();
	public static native void onShareCancel();
	public static native void onShareFailure();
	public static native void onShareFinish();

	/**
	 * Request code for the chooser; onActivityResult recognizes the share result by it.
	 */
	private final static int SHARE_INTENT_RESULT_DEFAULT = 76300;
	
	/**
	 * Starts a share through the system chooser, limited to ACTION_SEND text targets whose package
	 * or activity name, lowercased, contains nameApp; e.g. "mail" matches any package containing
	 * mail. sharingIntent is set so onActivityResult will handle the result.
	 */
	public static void _defaultShare(final String text2Share, final String nameApp)
	{
		final Context context = GameEngine.sharedEngine().getContext();
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		final SocialManager man = sharedManager();
		man.sharingIntent = null;
		//notify share activity started
		onShareStart();
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			man.sharingIntent = share;
			List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
			if (!resInfo.isEmpty())
			{
				for (ResolveInfo info : resInfo)
				{
					Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
					if (info.activityInfo.packageName.toLowerCase(Locale.ENGLISH).contains(nameApp) || info.activityInfo.name.toLowerCase(Locale.ENGLISH).contains(nameApp))
						{
						targetedShare.setType("text/plain");
						targetedShare.putExtra(Intent.EXTRA_TEXT, text2Share);
						targetedShare.setPackage(info.activityInfo.packageName);
						targetedShareIntents.add(targetedShare);
						}
				}
				// if not valid applications apply
				if (targetedShareIntents.size() == 0) {
					// With no match, a toast and onShareFailure run on the UI thread and no
					// chooser opens.
					GameEngine.sharedEngine().mainActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(context, "You don't have a valid application for sharing this information", 500).show();
							onShareFailure();
						}
					});
					return;
				}
				// The first matching intent becomes the chooser's main target and the rest are
				// offered as extra initial intents.
				Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {} ));
				GameEngine.sharedEngine().mainActivity().startActivityForResult(chooserIntent, SHARE_INTENT_RESULT_DEFAULT);
			}
	}
	
	/**
	 * Facebook shares go through FacebookHelper; SHARE_ACCOUNT_TWITTER and SHARE_ACCOUNT_MAIL go
	 * through the chooser with their name fragment; any other account value does nothing.
	 */
	public static void shareText(int account, String text)
	{
		switch (account)
		{
		case SHARE_ACCOUNT_FACEBOOK:
			FacebookHelper.shareText(text);
		    break;
		
		case SHARE_ACCOUNT_TWITTER: 
			_defaultShare(text,TWITTER_SHARE_ACT_NAME);
			break;
			
		case SHARE_ACCOUNT_MAIL:
			_defaultShare(text,MAIL_SHARE_ACT_NAME);
			
		}
	}

	public static void getFriends()
	{
		FacebookHelper.getFriends();
	}
	
	public static void getFacebookUser()
	{
		FacebookHelper.getUser();
	}
	
	/**
	 * Only the Facebook account is handled; other values are ignored.
	 */
	public static void login(int account)
	{
		switch (account)
		{
		case SHARE_ACCOUNT_FACEBOOK:
			FacebookHelper.login();
		}
	}
	
	public static void init(Activity activity, Bundle savedInstanceState)
	{
		SocialManager.sharedManager();
		FacebookHelper.initFacebook(activity, savedInstanceState);
	}
	
	public static void onResume() {
		FacebookHelper.onResume();
	}
	
	public static void onPause()
	{
		FacebookHelper.onPause();
	}
	
	public static void onStart()
	{
		FacebookHelper.onStart();
	}
	
	public static void onStop()
	{
		FacebookHelper.onStop();
	}
	
	/**
	 * Always forwards to FacebookHelper first, ignoring its result. When a chooser share is
	 * pending, its request code maps RESULT_OK to onShareFinish, RESULT_CANCELED to onShareCancel
	 * and anything else to onShareFailure, returning true; any other request code clears the
	 * pending share and returns false.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		FacebookHelper.onActivityResult(requestCode, resultCode, data);
		SocialManager man = SocialManager.sharedManager();
		if (man.sharingIntent != null)
		{
			
			switch (requestCode)
			{
				case SHARE_INTENT_RESULT_DEFAULT:
				{
					switch (resultCode)
					{
						case Activity.RESULT_OK: // accept share
							onShareFinish();
							break;
						case Activity.RESULT_CANCELED:
							onShareCancel();
							break;
						default:
							onShareFailure();
					}
					return true;
				}
				default:
					man.sharingIntent = null;
			}
		}
		
		return false;
	}
	
	public static void onSaveInstanceState(Bundle outState)
	{
		FacebookHelper.onSaveInstanceState(outState);
	}
	
	public static void onDestroy()
	{
		FacebookHelper.onDestroy();
	}

	public static void logout()
	{
		FacebookHelper.logoutFacebookIfLoggedIn();
	}
}
