package com.aldemex.gameengine;

import android.os.SystemClock;
import android.util.Log;

import sdk.wappier.com.Wappier;

/**
 * Measures the frame rate (logged once a second) and the time spent in game, which goes to
 * Wappier when the player is back in the menu.
 */
public class FPSCounter {

	long startTime;
	int frames;
	long wappierTimeRef;

	public void reset() {

		startTime = SystemClock.elapsedRealtime();
		frames = 0;

	}

	public void tick() {

		frames++;
		long elapsed = SystemClock.elapsedRealtime() - startTime;

		if ( elapsed >= 1000 ) {

			Log.d("FPSCounter", "fps: " + (frames * 1000f / elapsed));
			reset();

		}

	}

	/** The game starts: time in game counts from now. */
	public void setWappierTimeRef() {

		wappierTimeRef = SystemClock.elapsedRealtime();

	}

	/** Back in the menu: the time since setWappierTimeRef goes to Wappier. */
	public void resWappierTimeRef() {

		if ( wappierTimeRef != 0 ) {

			Wappier.getInstance().trackTime(SystemClock.elapsedRealtime() - wappierTimeRef);
			wappierTimeRef = 0;

		}

	}

}
