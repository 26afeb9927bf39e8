/*
 * Drives the launch sequence under Robolectric. The splash hands over to VideoPlayer after 2 s,
 * and VideoPlayer hands over to GameActivity on a touch, on back, or when its video ends,
 * including after the activity was left and returned to. Time advances only through idleFor on the
 * main looper. Media players are shadows whose duration comes from setMediaInfoProvider, so each
 * test sets the provider before any player is made.
 */
package com.aldemex.aguilaroja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import com.aldemex.gameengine.GameActivity;
import com.aldemex.video.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** The splash starts the video player once its 2 s have passed; returns the video player. */
	private VideoPlayer videoAfterSplash() {
		// Every media player made from here reports a 3000 ms duration, whatever its data source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Idling 1900 ms and then 100 ms brackets the 2 s delay: nothing has started at 1900 ms,
		// and the VideoPlayer intent is there at 2000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent intent = shadowOf(splash).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
		// The player is built from the intent the splash started, so any extras it carries reach
		// the player.
		return Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
	}

	/** The device gives the video its surface; returns the media player made for it. */
	private static ShadowMediaPlayer showVideo(VideoPlayer player) {
		List<ShadowMediaPlayer> made = new ArrayList<>();
		// The listener records the shadow of each MediaPlayer constructed while the surface
		// callbacks run. made.get(0) is the first of them and throws if none was made.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> made.add(shadow));
		// VideoView registers callbacks on its surface holder; calling surfaceCreated on each one
		// does what a device does when the surface appears.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((VideoView) player.findViewById(R.id.video)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		return made.get(0);
	}

	@Test
	public void splashThenVideoThenTouchStartsGameOnce() {
		VideoPlayer player = videoAfterSplash();
		ShadowMediaPlayer media = showVideo(player);
		VideoView video = player.findViewById(R.id.video);
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The second touch arrives after the handover has begun; the checks below expect it to
		// start nothing more.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));

		assertEquals(GameActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		// getNextStartedActivity removes the intent it returns, so null here shows there was
		// exactly one start.
		assertNull(shadowOf(player).getNextStartedActivity());
		assertTrue(player.isFinishing());
		// END is the state after release(), so the media player was released at the handover.
		assertEquals(ShadowMediaPlayer.State.END, media.getState());
	}

	@Test
	public void videoNamedByTheStartPlays() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// an asset's data source is its place in the package; the stand-in player takes any asset
		DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
		// The extra names an asset that exists in the package; the provider above gives every
		// source a duration.
		Intent intent = new Intent().putExtra(VideoPlayer.VIDEO_EXTRA_PATH, "splash_vertical.jpg");
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
		// With the transform in place, both sides become "at " plus the asset's start offset. The
		// assertion therefore holds when the player opened this same asset through the package.
		try (AssetFileDescriptor asset = player.getAssets().openFd("splash_vertical.jpg")) {
			assertEquals(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
					showVideo(player).getDataSource());
		}
	}

	@Test
	public void videoLeftAndReturnedToStartsGameAtItsEnd() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ActivityController<VideoPlayer> controller = Robolectric.buildActivity(VideoPlayer.class).setup();
		showVideo(controller.get());
		// home, then back to the same activity, which gets a new surface; the 3 s video then ends
		controller.pause().stop().saveInstanceState(new Bundle()).restart().start().resume();
		// The returning activity gets its surface again, as it would on a device after being shown
		// anew.
		showVideo(controller.get());
		// 4000 ms covers the 3000 ms video with margin, so the video's completion is what starts
		// GameActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertEquals(GameActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backOnSplashStartsOneVideoPlayer() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Back at 500 ms, before the 2 s delay ends; after the remaining time passes, exactly one
		// VideoPlayer start must be recorded.
		splash.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(VideoPlayer.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void backOnVideoStartsGame() {
		VideoPlayer player = videoAfterSplash();
		// No idling follows, so back must start the game at once.
		player.onBackPressed();
		assertEquals(GameActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
	}
}
