/*
 * Exercises SoundManager's effect and music paths under Robolectric. Effects are loaded from a
 * temp file into the static SoundPool and checked through the playbacks ShadowSoundPool records
 * per path; music is loaded from an asset into the static MediaPlayer and checked with
 * isMusicPlay. The @Config shadow records every stream stop in a static list. fresh() runs cleanup
 * on the singleton, then initializes it again with the application context, and each test turns
 * the static soundsEnable and musicEnable switches off and back on.
 */
package com.aldemex.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundManagerTest.StopRecordingSoundPool.class)
public class SoundManagerTest {

	/** The device's sound pool, also remembering which streams were stopped. */
	@Implements(SoundPool.class)
	public static class StopRecordingSoundPool extends ShadowSoundPool {
		/**
		 * Static, so it collects stops from any pool; a test clears it before the calls it counts.
		 */
		static final List<Integer> stopped = new ArrayList<>();

		@Implementation
		protected void stop(int streamID) {
			stopped.add(streamID);
		}
	}

	private SoundManager fresh() {
		SoundManager.getSoundManager().cleanup();
		SoundManager sm = SoundManager.getSoundManager();
		sm.initSoundManager(RuntimeEnvironment.getApplication(), 4);
		return sm;
	}

	@Test
	public void effectsFromAFileArePlayedLoopedAndStopped() throws Exception {
		SoundManager sm = fresh();
		File shot = File.createTempFile("shot", ".ogg");
		Files.write(shot.toPath(), new byte[] {'O', 'g', 'g', 'S'});
		sm.loadSound("shot", shot.getPath());
		assertTrue(sm.isSoundLoaded("shot"));
		assertFalse(sm.isSoundLoaded("other"));

		// Playbacks are recorded per loaded path, which is how volume and loop of each call are
		// read back.
		ShadowSoundPool pool = shadowOf(SoundManager.mSoundPool);
		sm.playSound("shot", 0.5f, 0);
		// Loop -1 repeats the stream without end, making it the only stream killSoundLoops has to
		// stop.
		sm.playSound("shot", 1f, -1);
		assertEquals(2, pool.getPathPlaybacks(shot.getPath()).size());
		assertEquals(0.5f, pool.getPathPlaybacks(shot.getPath()).get(0).leftVolume, 0f);
		assertEquals(-1, pool.getPathPlaybacks(shot.getPath()).get(1).loop);

		// only the looped stream is stopped, once
		StopRecordingSoundPool.stopped.clear();
		sm.killSoundLoops();
		// The second call stops nothing more: one id is recorded after both.
		sm.killSoundLoops();
		assertEquals(1, StopRecordingSoundPool.stopped.size());

		// With soundsEnable off, playSound adds no playback, so the count stays at 2.
		SoundManager.soundsEnable = false;
		sm.playSound("shot", 1f, 0);
		SoundManager.soundsEnable = true;
		assertEquals(2, pool.getPathPlaybacks(shot.getPath()).size());

		sm.removeSound("shot");
		assertFalse(sm.isSoundLoaded("shot"));
	}

	@Test
	public void musicFromAnAssetPlaysPausesResumesAndStops() {
		// Every data source reports a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// players fail as on a device when called in a wrong state
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		SoundManager sm = fresh();
		assertTrue(sm.loadMusicFromResourcesGivenName("cinematica.mp4"));
		// A name with no asset behind it returns false.
		assertFalse(sm.loadMusicFromResourcesGivenName("missing.mp3"));
		sm.playMusic(true, 1f);
		sm.stopMusic();
		assertFalse(sm.isMusicPlay());
		assertTrue(sm.loadMusicFromResourcesGivenName("cinematica.mp4"));

		SoundManager.musicEnable = false;
		// With musicEnable off, playMusic leaves the music stopped.
		sm.playMusic(true, 1f);
		assertFalse(sm.isMusicPlay());
		SoundManager.musicEnable = true;

		sm.playMusic(true, 1f);
		assertTrue(sm.isMusicPlay());
		assertTrue(SoundManager.mMediaPlayer.isLooping());
		sm.pauseMusic();
		assertFalse(sm.isMusicPlay());
		SoundManager.musicEnable = false;
		// resumeMusic also keeps to musicEnable.
		sm.resumeMusic();
		assertFalse(sm.isMusicPlay());
		SoundManager.musicEnable = true;
		sm.resumeMusic();
		assertTrue(sm.isMusicPlay());
		sm.stopMusic();
		assertFalse(sm.isMusicPlay());
		// stopped music starts again
		sm.resumeMusic();
		assertTrue(sm.isMusicPlay());
		sm.stopMusic();
		// Without looping, playMusic still starts.
		sm.playMusic(false, 1f);
		assertTrue(sm.isMusicPlay());
	}
}
