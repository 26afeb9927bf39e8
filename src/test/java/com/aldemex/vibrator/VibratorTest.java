/*
 * Checks that the Vibrator wrapper passes durations and patterns to the activity's system
 * vibrator, cancels it, and ignores vibrate calls once the device reports no vibrator.
 */
package com.aldemex.vibrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.aldemex.gameengine.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class VibratorTest {

	@Test
	public void vibratesForATimeOrAPatternAndCancelsOnlyWithAVibrator() {
		Context activity = GameHost.start().get();
		// Shadow of the activity's vibrator service, which records the last time, pattern, repeat
		// and cancel.
		ShadowVibrator device = shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		assertTrue(Vibrator.hasVibrator());
		Vibrator.vibrate(250);
		assertTrue(device.isVibrating());
		assertEquals(250, device.getMilliseconds());
		long[] pattern = {0, 100, 50, 200};
		// Timings in ms alternate off and on, starting with a zero delay; repeat index 1 restarts
		// the pattern at its 100 ms step.
		Vibrator.vibrate(pattern, 1);
		assertArrayEquals(pattern, device.getPattern());
		assertEquals(1, device.getRepeat());
		Vibrator.cancelVibrator();
		assertTrue(device.isCancelled());

		// With no vibrator reported, both calls below leave the recorded time and pattern
		// unchanged.
		device.setHasVibrator(false);
		assertFalse(Vibrator.hasVibrator());
		Vibrator.vibrate(900);
		Vibrator.vibrate(new long[] {5, 5}, -1);
		assertEquals(250, device.getMilliseconds());
		assertArrayEquals(pattern, device.getPattern());
	}
}
