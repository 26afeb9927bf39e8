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

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;

/**
 * Starts the app with Robolectric as its host and prints what happens (the native game's stand-in
 * prints each call it receives). The host does the device's part: time passes, the intro video
 * gets its surface and plays to its end, the engine gets its surface and frames, a touch and back.
 * Not part of the test run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	/** Standard output itself, where the native stand-in prints too, so the lines keep their order. */
	private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

	@Test
	public void start() throws Exception {
		// The device's video player: the intro video lasts 3 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

		Activity splash = launch(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));

		Activity video = launch(next(splash));
		VideoView view = video.findViewById(R.id.video);
		OUT.println("host: the video's surface is created");
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(shadowOf(view).getFakeSurfaceHolder());

		Activity game = launch(next(video));
		OUT.println("host: the engine's surface is created, " + GameHost.WIDTH + "x" + GameHost.HEIGHT + ", and 3 frames drawn");
		GameHost.surface();
		GameHost.frames(3);
		OUT.println("host: touch at 100,200 and release");
		GameHost.touch(MotionEvent.ACTION_DOWN, 100, 200);
		GameHost.touch(MotionEvent.ACTION_UP, 100, 200);
		GameHost.frames(1);
		OUT.println("host: back key");
		game.onBackPressed();
		GameHost.frames(1);
		OUT.println("host: " + game.getClass().getSimpleName() + " finishing: " + game.isFinishing());
	}

	/** Lets time pass until the activity starts another one (at most 10 s). */
	private static Intent next(Activity activity) {
		int ms = 0;
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) == null && ms < 10000) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			ms += 100;
		}
		OUT.println("host: " + ms + " ms passed");
		return intent;
	}

	private static Activity launch(Intent intent) throws ClassNotFoundException {
		OUT.println("host: starting " + intent.getComponent().getClassName());
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(c, intent).setup().get();
	}
}
