/*
 * Wraps the platform vibrator in a lazily created singleton so that static calls can vibrate, play
 * a pattern or cancel. The first static call builds the instance from GameEngine's main activity,
 * so that activity must exist by then.
 */
package com.aldemex.vibrator;

import android.content.Context;
import android.os.Build;

import com.aldemex.gameengine.GameEngine;

public class Vibrator {
	private static final String TAG = Vibrator.class.getName();
	
	private static Vibrator _sharedVibrator = null;
	private android.os.Vibrator androidVibrator;

    private Vibrator() {
    	androidVibrator = (android.os.Vibrator) GameEngine.sharedEngine().mainActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static synchronized Vibrator sharedVibrator() {
    	if (_sharedVibrator==null)
    		_sharedVibrator = new Vibrator();
    	
        return _sharedVibrator;
    }
    
    public static boolean hasVibrator(){
    	Vibrator sharedVibr = sharedVibrator();
    	// Before Honeycomb the platform has no hasVibrator query, so the device is assumed to have
    	// one.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        	return sharedVibr.androidVibrator.hasVibrator();
    	}
    	return true;
    }
	
	public static void vibrate(long miliseconds){
        if(hasVibrator()) {
            Vibrator sharedVibr = sharedVibrator();
            sharedVibr.androidVibrator.vibrate(miliseconds);
        }
	}
	
	public static void vibrate(long[] pattern, int repeat){
		
        Vibrator sharedVibr = sharedVibrator();
        if (sharedVibr.androidVibrator.hasVibrator())
        	sharedVibr.androidVibrator.vibrate(pattern, repeat);
	}

	public static void cancelVibrator(){
        Vibrator sharedVibr = sharedVibrator();
        if (sharedVibr.androidVibrator.hasVibrator())
        	sharedVibr.androidVibrator.cancel();
	}
	
}
