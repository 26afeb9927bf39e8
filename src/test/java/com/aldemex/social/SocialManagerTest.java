/*
 * Checks SocialManager's sign-in and text sharing on an activity started through GameHost, judging
 * each step by the native callback lines NativeLog holds, in the order they were logged. Some
 * callbacks are logged after the triggering call returns, so await polls the log while idling the
 * main looper. Share targets are faked by registering apps for text/plain ACTION_SEND in the
 * shadow package manager, and the activity results a share waits for are fed back through the
 * shadow activity. setUp empties the log and the active Facebook session before every test.
 */
package com.aldemex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.aldemex.NativeLog;
import com.aldemex.gameengine.GameActivity;
import com.aldemex.gameengine.GameHost;
import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocialManagerTest {

	@Before
	public void setUp() {
		// Emptied first so that find and calls only see the lines of this test.
		NativeLog.clear();
		Session.setActiveSession(null); // each start signs in anew
	}

	/**
	 * The named native call, once it came (the main looper runs meanwhile), or null after 5 s; then
	 * a moment more for the worker thread that made it to end its task.
	 */
	private static String await(String call) throws InterruptedException {
		// 250 rounds of 20 ms make the 5 s bound; the check runs before each round, so a call
		// already logged skips the loop and only waits the final 20 ms.
		for (int i = 0; i < 250 && NativeLog.find(call) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Thread.sleep(20);
		return NativeLog.find(call);
	}

	/**
	 * A prefix match, so calls("onShare") gathers onShareStart, onShareFinish, onShareCancel and
	 * onShareFailure in log order, which lets a test assert their sequence.
	 */
	private static List<String> calls(String call) {
		List<String> found = new ArrayList<String>();
		for (String line : NativeLog.lines())
			if (line.startsWith("native " + call))
				found.add(line);
		return found;
	}

	/** Apps that take text shares (ACTION_SEND of text/plain), as package/activity names. */
	private static void install(Activity activity, String... apps) {
		// Each entry needs a '/' between package and activity; without one indexOf gives -1 and
		// substring(0, -1) throws.
		for (String app : apps) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = app.substring(0, app.indexOf('/'));
			info.activityInfo.name = app.substring(app.indexOf('/') + 1);
			// Each call adds one more app for that intent, so several calls or entries make
			// several targets.
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
		}
	}

	@Test
	public void userAndFriendsReachNativeAfterLoginAndLogoutThenLoginAgain() throws Exception {
		GameHost.start();
		SocialManager.getFacebookUser();
		// Read with await, since the user callback may come after getFacebookUser returns.
		assertEquals("native onFBUserGot(\"{\"id\":\"100004521\",\"name\":\"Ana Ruiz\",\"first_name\":\"Ana\","
				+ "\"last_name\":\"Ruiz\",\"gender\":\"female\",\"locale\":\"es_ES\"}\")", await("onFBUserGot"));
		// the friends come next, with the fields asked for only
		assertEquals("native onFriendsGot([\"{\"name\":\"Luis Moreno\",\"id\":\"100006730\"}\", "
				+ "\"{\"name\":\"Marta Gil\",\"id\":\"100008112\"}\", \"{\"name\":\"Pablo Soto\",\"id\":\"100009954\"}\"])",
				await("onFriendsGot"));
		// By the time the friends have arrived the login callback is already logged, so find
		// suffices.
		assertEquals("native onFBLogged()", NativeLog.find("onFBLogged"));

		SocialManager.logout();
		// After logout the active session is still set but closed; login reopens it before
		// returning, as the next check does not wait.
		assertFalse(Session.getActiveSession().isOpened());
		SocialManager.login(SocialManager.SHARE_ACCOUNT_FACEBOOK);
		assertTrue(Session.getActiveSession().isOpened());
		// Two login callbacks: one from the first sign-in, one from this login.
		assertEquals(2, calls("onFBLogged").size());
		assertNull(NativeLog.find("onLoggedError"));
	}

	@Test
	public void facebookShareFinishesByFeedDialogOrByTheFacebookApp() throws Exception {
		// get() gives the started activity, needed to install share targets and read the
		// activities it starts.
		GameActivity activity = GameHost.start().get();
		SocialManager.shareText(SocialManager.SHARE_ACCOUNT_FACEBOOK, "Gané");
		// With no app registered for the share, it finishes without starting an activity, and
		// signing in along the way logs onFBLogged.
		assertEquals("native onShareFinish()", await("onShareFinish"));
		assertEquals(List.of("native onShareStart()", "native onShareFinish()"), calls("onShare"));
		assertEquals("native onFBLogged()", NativeLog.find("onFBLogged"));

		// Cleared so the second share's callbacks are counted alone.
		NativeLog.clear();
		install(activity, "com.facebook.katana/com.facebook.composer.ShareActivity");
		SocialManager.shareText(SocialManager.SHARE_ACCOUNT_FACEBOOK, "Gané otra vez");
		ShadowActivity.IntentForResult shown = null;
		// The app intent may start after shareText returns, so the shadow activity is polled for
		// up to 5 s while the main looper runs.
		for (int i = 0; i < 250 && shown == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			shown = shadowOf(activity).getNextStartedActivityForResult();
			Thread.sleep(20);
		}
		assertEquals("com.facebook.katana", shown.intent.getPackage());
		// The shared text is the message, a space and more text, so only its start is checked.
		assertTrue(shown.intent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Gané otra vez "));
		// Once RESULT_OK comes back for that intent, the log holds the same start and finish pair
		// as the first share.
		shadowOf(activity).receiveResult(shown.intent, Activity.RESULT_OK, null);
		assertEquals(List.of("native onShareStart()", "native onShareFinish()"), calls("onShare"));
	}

	@Test
	public void twitterAndMailShareThroughMatchingAppsAndReportTheChooserResult() throws Exception {
		GameActivity activity = GameHost.start().get();
		// Three apps take text, so each share has to pick the one of its own account; the first
		// suits neither.
		install(activity, "com.whatsapp/com.whatsapp.ContactPicker", "com.twitter.android/com.twitter.composer.ComposerActivity",
				"com.google.android.gm/com.google.android.gm.ComposeActivityGmail");

		SocialManager.shareText(SocialManager.SHARE_ACCOUNT_TWITTER, "Gané");
		// Read without polling, so the chooser is started within shareText; its EXTRA_INTENT holds
		// the intent aimed at the matching package.
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		Intent target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", target.getPackage());
		assertEquals("Gané", target.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("text/plain", target.getType());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);

		SocialManager.shareText(SocialManager.SHARE_ACCOUNT_MAIL, "Gané");
		chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.android.gm", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
		// A cancelled chooser is reported as onShareCancel instead of onShareFinish.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);

		assertEquals(List.of("native onShareStart()", "native onShareFinish()", "native onShareStart()", "native onShareCancel()"),
				calls("onShare"));
	}

	@Test
	public void shareWithNoMatchingAppFails() throws Exception {
		GameActivity activity = GameHost.start().get();
		install(activity, "com.whatsapp/com.whatsapp.ContactPicker");
		// The only app taking text belongs to no share account, so the share finds no target.
		SocialManager.shareText(SocialManager.SHARE_ACCOUNT_TWITTER, "Gané");
		assertEquals("native onShareFailure()", await("onShareFailure"));
		assertEquals(List.of("native onShareStart()", "native onShareFailure()"), calls("onShare"));
		// On failure neither a chooser nor an app is started.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
