/*
 * Runs Facebook requests (share, friends list, current user, login, logout) through one lazily
 * created helper, opening a session first when needed. A public entry point records the pending
 * task in fbTask, then loginFacebookIfNotLogged either runs it at once on an open session or opens
 * the session, after which statusCallback runs it. doTask moves the work off the main thread,
 * where the blocking requests execute, while the share dialog is shown on the UI thread; results
 * go back through SocialManager's native callbacks. initFacebook must run before the lifecycle
 * forwards, since it creates the UiLifecycleHelper they use.
 */
package com.aldemex.social.Facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.gameengine.GameEngine;
import com.aldemex.social.SocialManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper
{
	
	/**
	 * Friend lists at or above this size are cut to their first entries of this count, e.g. 10000
	 * friends keep the first 9450.
	 */
	private static final int MAX_FRIENDS_LIMIT = 9450;
	private final static boolean FBFRIENDS_HUGE= false;
	private static final String FBHELPER_TAG = "FacebookHelper";
	
	private static FacebookHelper _sharedHelper = null;
	private String text2Share;
	private boolean isLogged;
	// Tareas para el Facebook Connect
	private static final int FB_DONOTHING = 0;
	private static final int FB_SHARE_TEXT = 1;
	private static final int FB_GETFRIENDS = 2;
	private static final int FB_GETUSER = 3;
	private static final int FB_LOGIN = 4;
	private static final int FB_LOGOUT = 5;
	
	private FacebookHelper()
	{
		
	}
	
	private UiLifecycleHelper uiHelper;
	
	/**
	 * Session state listener used for opening, restoring and the start/stop lifecycle; it runs the
	 * pending task whenever the session is open, then reports login success or failure to
	 * SocialManager.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback()
	{
		@Override
			public void call(final Session session, final SessionState state, final Exception exception)
			{
				// Read before doTask, because _doTask resets fbTask once it runs.
				final boolean isLogginOut = fbTask == FB_LOGOUT;
				if (session.isOpened())
				{
					sharedHelper().doTask();
				}
				switch (state)
				{
					case CREATED:
					case CREATED_TOKEN_LOADED:
					case OPENED:
					case OPENED_TOKEN_UPDATED:
						// Fall-through: an open state with a reachable network reports onFBLogged;
						// otherwise control drops into CLOSED, which goes on to onLoggedError
						// unless a logout is pending, so a requested logout closes without an
						// error report.
						if(ConnectivityFacade.getInstance().isReachable())
						{
							SocialManager.onFBLogged();
							break;
						}
						// unreachable network is handled like a closed session
					case CLOSED:
						if (isLogginOut)
						{
							break;
						}
					case CLOSED_LOGIN_FAILED:
						SocialManager.onLoggedError();
						break;
					default:
						break;
				}

			}
		};
		
	/**
	 * Receives the native share dialog's result; onActivityResult hands it to the lifecycle helper
	 * only while a share is in progress.
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback()
		{
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
			{
				Log.d(FBHELPER_TAG, String.format("Error: %s", error.toString()));
				SocialManager.onShareFailure();
			}
		
			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
			{
				Log.d(FBHELPER_TAG, "Success!");
				SocialManager.onShareFinish();
			}
		};

	private boolean isResumed = false;
		

	
	/**
	 * Marks a share in progress in currentFBTask so the next activity result reaches
	 * dialogCallback, then builds the post on the UI thread. Name, link and picture come from
	 * ConnectivityFacade messages, falling back to fixed values when missing or empty; text2Share
	 * becomes the description.
	 */
	private void shareText()
	{
		SocialManager.onShareStart();
		currentFBTask = FB_SHARE_TEXT;
		GameEngine.sharedEngine().mainActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					final Context context = GameEngine.sharedEngine().mainActivity();
					String name = ConnectivityFacade.getInstance().getMessage("facebook.post.name");
					if(name == null || name.length() == 0)
						name = "Aguila Roja";
					String link = ConnectivityFacade.getInstance().getMessage("facebook.post.url");
					if(link == null || link.length()== 0)
						link = "https://play.google.com/store/apps/details?id=com.aldemex.paperzombie&hl=es";
					String picture = ConnectivityFacade.getInstance().getMessage("facebook.post.picture");
					if(picture == null || picture.length() == 0)
						picture = "http://www.studio.example/games/game/icon512.png";
					
					// Uses the native share dialog when the installed app supports it, tracking
					// the call so its result arrives through uiHelper; otherwise shows a web feed
					// dialog with the same fields for the active session.
					if (FacebookDialog.canPresentShareDialog(context, FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
					{
						
						FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(GameEngine.sharedEngine().mainActivity())
						.setName(name)
						.setDescription(text2Share)
						.setLink(link)
						.setPicture(picture)
						.build();
						uiHelper.trackPendingDialogCall(shareDialog.present());
					}
					else
					{
					
						Bundle params = new Bundle();
						params.putString("name", name);
						params.putString("description", text2Share);
						params.putString("link", link);
						params.putString("picture", picture);

						WebDialog feedDialog = ((new WebDialog.FeedDialogBuilder(context,
														Session.getActiveSession(),
														params))
							.setOnCompleteListener(new WebDialog.OnCompleteListener()
							{
	
								@Override
								public void onComplete(Bundle values, FacebookException error)
								{
									if (error == null)
									{
										// a post id means the story was posted
										final String postId = values.getString("post_id");
										if (postId != null)
										{
											SocialManager.onShareFinish();
										}
										else
										{
											// User clicked the Cancel button
											SocialManager.onShareCancel();
										}
									}
									else if (error instanceof FacebookOperationCanceledException)
									{
										// User clicked the "x" button
										SocialManager.onShareCancel();
									}
									else
									{
										// Generic, ex: network error
										SocialManager.onShareFailure();
									}
								}
							})).build();
						feedDialog.show();
					}
				}
			});
	}

	private int currentFBTask = FB_DONOTHING;
	
	/**
	 * Requests me/friends limited to id and name, blocking in executeAndWait, so it must run off
	 * the main thread as doTask arranges. Each entry is passed on as its JSON text; a missing
	 * graph object ends silently and a JSON error is only printed.
	 */
	private void _getFriends()
	{
					// create a friends request
					final Session session = Session.getActiveSession();
					String userID = "me";
					final Request request = Request.newGraphPathRequest(session, userID+"/friends", null);
					
					Set<String> fields = new HashSet<String>();
					String[] requiredFields = new String[] {
							"id",
							"name",
					};
					   
					fields.addAll(Arrays.asList(requiredFields));
					Bundle parameters = request.getParameters();
					parameters.putString("fields", TextUtils.join(",", fields));
					request.setParameters(parameters);
					// add a callback
					request.setCallback(new Request.Callback()
					{
						@Override
						public void onCompleted(final Response response)
						{
									GraphObject responseGraphObject = response.getGraphObject();
									if (responseGraphObject == null)
									{
										// the request failed, e.g. no network
										return;
									}
									JSONObject jsonObject = responseGraphObject.getInnerJSONObject();
									try
									{
											final JSONArray jsonArr = jsonObject.getJSONArray("data");
											int length = jsonArr.length();
											String[] friendsArr = new String[length];
											for (int i = 0; i < length; i++)
											{
												friendsArr[i] = jsonArr.optJSONObject(i).toString();
												
											}
											// creating a small final array for the friends
											if (friendsArr.length >= MAX_FRIENDS_LIMIT)
											{
												final String[] smallArray = new String[MAX_FRIENDS_LIMIT];
												System.arraycopy(friendsArr, 0, smallArray, 0, smallArray.length);
												friendsArr = smallArray;
											}
											SocialManager.onFriendsGot(friendsArr);
									}
									catch (JSONException e1)
									{
										e1.printStackTrace();
									}
						}
					});
					
					request.executeAndWait();
	}

	/**
	 * Fetches the current user synchronously and sends its JSON to onFBUserGot, or goes back
	 * through the login check when no user comes back. Afterward it always starts a thread that
	 * queues and runs a friends request, so a user fetch is followed by a friends fetch.
	 */
	private void _getUser()
	{
	
				final Session session = Session.getActiveSession();
					
				final Request request = Request.newMeRequest(session, new Request.GraphUserCallback()
					{
	
						@Override
						public void onCompleted(GraphUser user, Response response)
						{
							if (user != null)
							{
								JSONObject jsonObject = user.getInnerJSONObject();
								SocialManager.onFBUserGot(jsonObject.toString());
							}
							else
							{
								
								// We have no active user or we are not
								// authorized to retrieve the user data.
								loginFacebookIfNotLogged();
							}
	
						}
					});
				request.executeAndWait(); 
				new Thread(new Runnable()
					{
						
						@Override
						public void run()
						{
							
							getFriends();
						}
					}).start();
				
			
	}

	private int fbTask = FB_DONOTHING;

    /**
     * Runs the pending task on a new thread when called on the main looper's thread and directly
     * otherwise, keeping the blocking requests in _doTask off the main thread.
     */
    private void doTask()
    {
    	final Thread currentThread = Thread.currentThread();
    	final Looper mainLooper = Looper.getMainLooper();
    	Thread mainCurrentThread = mainLooper.getThread(); 
    	if (mainCurrentThread == currentThread)
    	{
    		new Thread(new Runnable()
    		{
    			
    			@Override
    			public void run()
    			{
    				_doTask();
    			}
    		}).start();
    	}
    	else
    	{
    		_doTask();
    	}
    }

	/**
	 * ejecuta la tarea de Facebook que tengamos pendiente
	 */
	private void _doTask()
	{
	
		// FB_LOGIN and FB_LOGOUT have no work here. The pending task is cleared before it runs, so a
		// login check inside it does not run it again and a task it starts (the friends) is kept.
		final int task = fbTask;
		fbTask = FB_DONOTHING;
		switch (task)
		{
			case FB_SHARE_TEXT:
				shareText();
				break;
			case FB_GETFRIENDS:
				_getFriends();
				break;
		
			case FB_GETUSER:
				_getUser();
				break;
		
		}
	}

	/**
	 * Created on first use and reused, so every static entry point and callback shares fbTask,
	 * text2Share, currentFBTask and uiHelper.
	 */
	private final static FacebookHelper sharedHelper()
	{
		if (_sharedHelper == null)
		{
			_sharedHelper = new FacebookHelper();
		}
		return _sharedHelper;
	}

	/**
	 * Stores the text and the share task before the login check, which runs the task once a
	 * session is open.
	 */
	public static void shareText(final String text2Share)
	{
		FacebookHelper helper = sharedHelper();
		helper.fbTask = FB_SHARE_TEXT;
		helper.text2Share = text2Share;
		loginFacebookIfNotLogged();
	}

	public static void getFriends()
	{
		FacebookHelper helper = sharedHelper();
		helper.fbTask = FB_GETFRIENDS;
		loginFacebookIfNotLogged();
	}

	public static void getUser()
	{
		FacebookHelper helper = sharedHelper();
		helper.fbTask = FB_GETUSER;
		loginFacebookIfNotLogged();
	}

	/**
	 * FB_LOGIN has no work in _doTask, so this only opens a session; statusCallback reports the
	 * outcome.
	 */
	public static void login()
	{
		FacebookHelper helper = sharedHelper();
		helper.fbTask = FB_LOGIN;
		loginFacebookIfNotLogged();
	}

	/**
	 * Three cases: a session neither open nor closed (freshly created) is opened for reading; a
	 * closed one is replaced through openActiveSession with the login UI allowed; an open one runs
	 * the pending task at once. In the first two, statusCallback runs it after opening. Needs the
	 * active session set up by initFacebook.
	 */
	private static void loginFacebookIfNotLogged()
	{
		final FacebookHelper fbHelper = sharedHelper();
		final Activity activity = GameEngine.sharedEngine().mainActivity();
		final Session session = Session.getActiveSession();
		if (!session.isOpened() && !session.isClosed())
		{
			session.openForRead(new Session.OpenRequest(activity).setCallback(fbHelper.statusCallback));
		}
		else if (!session.isOpened())
		{
		
			Session.openActiveSession(activity, true, fbHelper.statusCallback);
		}
		else
		{
			fbHelper.doTask();
		}
	}
	
	/**
	 * Sets FB_LOGOUT first so the CLOSED state that follows does not report a login error, then
	 * closes the open session and clears its token on the UI thread, printing any failure.
	 */
	public static void logoutFacebookIfLoggedIn()
	{
		FacebookHelper helper = sharedHelper();
		helper.fbTask = FB_LOGOUT;
		GameEngine.sharedEngine().mainActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					final Session session = Session.getActiveSession();
					if (session != null && session.isOpened())
					{
						try
						{
							session.closeAndClearTokenInformation();
						}
						catch (final Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			});
	}

	
	/**
	 * Makes sure an active session exists, restoring it from savedInstanceState when possible or
	 * else creating one, and opens it at once when it came with a cached token. The
	 * UiLifecycleHelper is created here, so this must precede every lifecycle forward below.
	 */
	public static void initFacebook(Activity activity, Bundle savedInstanceState)
	{
		
		FacebookHelper fbHelper = FacebookHelper.sharedHelper();
		
			Session session = Session.getActiveSession();
			if (session == null)
			{
				
				if (savedInstanceState != null)
				{
					session = Session.restoreSession(activity, null, fbHelper.statusCallback, savedInstanceState);
				}
				if (session == null)
				{
					session = new Session(activity);
				}
				
				Session.setActiveSession(session);
				if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
				{
					session.openForRead(new Session.OpenRequest(activity).setCallback(fbHelper.statusCallback));
				}
			}
			fbHelper.uiHelper = new UiLifecycleHelper(activity, fbHelper.statusCallback);
			fbHelper.uiHelper.onCreate(savedInstanceState);
			
		
	}

	public static void onResume()
	{
		FacebookHelper fbHelper = sharedHelper();
		fbHelper.uiHelper.onResume();
	}

	public static void onPause()
	{
		FacebookHelper fbHelper = sharedHelper();
		fbHelper.uiHelper.onPause();
	}
	
	/**
	 * Attaches statusCallback to the active session while the activity is started; onStop detaches
	 * it.
	 */
	public static void onStart()
	{
		FacebookHelper fbHelper = sharedHelper();
		Session.getActiveSession().addCallback(fbHelper.statusCallback);
	}
	
	public static void onStop()
	{
		FacebookHelper fbHelper = sharedHelper();
		Session.getActiveSession().removeCallback(fbHelper.statusCallback);
	}
	/**
	 * Forwards the activity result to the Facebook lifecycle helper.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Routes the result to dialogCallback only while a share is in progress, then clears that
		// mark after any result; the return value is always false.
		FacebookHelper fbHelper = FacebookHelper.sharedHelper();
		if(fbHelper.currentFBTask == FacebookHelper.FB_SHARE_TEXT)
		{
			fbHelper.uiHelper.onActivityResult(requestCode, resultCode, data,fbHelper.dialogCallback);
		}
		else
		{
			fbHelper.uiHelper.onActivityResult(requestCode, resultCode, data);
		}
		fbHelper.currentFBTask = FacebookHelper.FB_DONOTHING;
		return false;
	}
	
	public static void onSaveInstanceState(Bundle outState)
	{
		FacebookHelper fbHelper = FacebookHelper.sharedHelper();
		fbHelper.uiHelper.onSaveInstanceState(outState);
	}
	
    public static void onDestroy()
    {
    	FacebookHelper fbHelper = FacebookHelper.sharedHelper();
    	
    	fbHelper.uiHelper.onDestroy();
    }
    
}
