package com.aldemex.aguilaroja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** The splash starts the video player once its 2 s have passed; returns the video player. */
	private VideoPlayer videoAfterSplash() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent intent = shadowOf(splash).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
	}

	@Test
	public void splashThenVideoThenTouchStartsGameOnce() {
		VideoPlayer player = videoAfterSplash();
		VideoView video = player.findViewById(R.id.video);
		SurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));

		assertEquals(GameActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(player).getNextStartedActivity());
		assertTrue(player.isFinishing());
	}

	@Test
	public void backOnSplashStartsOneVideoPlayer() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		splash.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(VideoPlayer.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void backOnVideoStartsGame() {
		VideoPlayer player = videoAfterSplash();
		player.onBackPressed();
		assertEquals(GameActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
	}
}
