package com.aldemex.aguilaroja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import com.aldemex.gameengine.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Starts the app with Robolectric as its host and prints what happens (the native game's stand-in
 * prints each call it receives). The host does the device's part: time passes, the intro video
 * gets its surface and plays to its end, the engine gets its surface and frames, a touch and back.
 * Not part of the test run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		// The device's video player: the intro video lasts 3 s
		org.robolectric.shadows.ShadowLog.stream = System.out; ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

		Activity splash = launch(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		pass(2000);

		Activity video = launch(shadowOf(splash).getNextStartedActivity());
		VideoView view = video.findViewById(R.id.video);
		System.out.println("host: the video's surface is created");
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(shadowOf(view).getFakeSurfaceHolder());
		pass(3000);

		Activity game = launch(shadowOf(video).getNextStartedActivity());
		System.out.println("host: the engine's surface is created, " + GameHost.WIDTH + "x" + GameHost.HEIGHT + ", and 3 frames drawn");
		GameHost.surface();
		GameHost.frames(3);
		System.out.println("host: touch at 100,200 and release");
		GameHost.touch(MotionEvent.ACTION_DOWN, 100, 200);
		GameHost.touch(MotionEvent.ACTION_UP, 100, 200);
		GameHost.frames(1);
		System.out.println("host: back key");
		game.onBackPressed();
		GameHost.frames(1);
		System.out.println("host: " + game.getClass().getSimpleName() + " finishing: " + game.isFinishing());
	}

	private static Activity launch(Intent intent) {
		System.out.println("host: starting " + intent.getComponent().getClassName());
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static void pass(long millis) {
		System.out.println("host: " + millis + " ms pass");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
