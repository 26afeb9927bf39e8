/*
 * Plays an asset video in a screen-on activity, sized to fit the screen with its aspect ratio
 * kept, and then opens GameActivity. The asset path comes from the VIDEO_EXTRA_PATH extra, or
 * DEFAULT_PATH when the intent has no extras. Playback begins when the surface is created: a new
 * MediaPlayer is prepared from the asset and started in its prepared callback, seeking to any
 * position saved across a configuration change. A touch, the back key or completion near the end
 * each lead to returnToCaller, which acts only once.
 */
package com.aldemex.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;

import com.aldemex.aguilaroja.R;
import com.aldemex.gameengine.GameActivity;

import java.io.FileDescriptor;

public class VideoPlayer extends Activity implements SurfaceHolder.Callback {
	public static final String DEFAULT_PATH = "cinematica.mp4";

	public static final String VIDEO_EXTRA_PATH = "VIDEO_ESTRA_PATH";
	public static final String TAG = VideoPlayer.class.getName();
	private static final String SHAREDPREF_VIDEO_VAR = "com.aldemex.video.videofirsttime";
	private static final String VIDEO_BUNDLE_VAR = "video_bundle_var";

	private String path = null;

	private VideoView videoView = null;
	private MediaPlayer mediaPlayer = null;
	private boolean finishedCalled = false;
	private SurfaceHolder holder = null;
	private int videoPosition = 0;
	/**
	 * Starts at the largest int so the end check in the completion listener cannot pass before
	 * onPrepared stores the real duration.
	 */
	private int videoDuration = Integer.MAX_VALUE;
	private boolean isRotatingView = false; //when the view is rotating
	private int videoFallbackEndDuration = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.videointro);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		if ( bundle == null ) {
			path = DEFAULT_PATH;
		} else {
			String thePath = bundle.getString(VIDEO_EXTRA_PATH);
			
			if ( thePath == null || thePath.length() == 0) {
				Log.e(TAG,"Video path is null or has length 0: " + thePath);
				// Returns before the surface callback is added, so surfaceCreated never runs and
				// nothing plays.
				return;
			} else {
				path = thePath;
			}
		}

		videoView = findViewById(R.id.video);
		finishedCalled = false;

		
		holder = videoView.getHolder();
		holder.addCallback(this);

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		showVideo();
		// showVideo has already created and prepared the new player synchronously, so mediaPlayer
		// refers to it here.
		mediaPlayer.setDisplay(holder);

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(TAG, "surface Changed...w: " + width + " h: " + height);

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private final void returnToCaller() {
		
		// The flag makes this run only once, since touch, back and completion can all call it
		// during the same playback.
		if ( !finishedCalled ) {
			finishedCalled = true;
			Intent in = new Intent(VideoPlayer.this,GameActivity.class);
	        in.setFlags(in.getFlags()|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(in);
			if ( mediaPlayer != null ) {
				mediaPlayer.release();
			}
			finish();
		}
	}

	private void showVideo() {

		videoView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				returnToCaller();
				return true;
			}
		});
		
		showVideoOrSplash(path, false, -1, new MediaPlayer.OnCompletionListener(){
			
			public void onCompletion(MediaPlayer mp){
				if ( mp != null ) {
					mp.setOnCompletionListener(null);

					
					if (!isRotatingView){
						Log.d("TAG", "called on completion with " + mp.getCurrentPosition() + " isPlaying: " + (mp.isPlaying() ? "YES" : "NO"));
						
						// Playback counts as finished at the start or within
						// videoFallbackEndDuration of the end, so with a 30000 ms duration any
						// position from 29900 on qualifies.
						if ( mp.getCurrentPosition() <= 0 || mp.getCurrentPosition() >= videoDuration - videoFallbackEndDuration) {
							mp.release();
							returnToCaller();
						}
					}
				}
			}
		});
	}

	private void showVideoOrSplash(final String path, final boolean isSplash,
			final int msecondsToShow,
			final MediaPlayer.OnCompletionListener onCompletion) {
		mediaPlayer = new MediaPlayer();
		// The new player's completion counts, also after a return that did not recreate the activity.
		isRotatingView = false;

		try {
			// openFd gives the asset's offset and length inside the package file, so the data
			// source is set with both rather than from the descriptor alone.
			AssetFileDescriptor afd = getAssets().openFd(path);
			FileDescriptor fd = afd.getFileDescriptor();
			mediaPlayer.setDataSource(fd, afd.getStartOffset(), afd.getLength());
			mediaPlayer.setOnCompletionListener(onCompletion);

			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				public void onPrepared(MediaPlayer mp) {
					
					videoDuration = mp.getDuration();
					Log.d("TAG", "called getDuration... " + videoDuration);
					
					fillScreenWithAspectRatio(mp);

					if ( videoPosition != 0 ) {
						mp.seekTo(videoPosition);
					}
					
					videoView.requestFocus();
					mp.start();

				}
			});
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed setup reports completion with a null player, and the listener in showVideo
			// skips a null player.
			onCompletion.onCompletion(null);
		}
	}
	
	
	@SuppressLint("NewApi")
	private void fillScreenWithAspectRatio(MediaPlayer mp){
		// ///////////////// calculate resolution
		int vW = mp.getVideoWidth();
		int vH = mp.getVideoHeight();
		float videoProportion = (float) vW / (float) vH;
		int sW = 0;
		int sH = 0;
		

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
			Point size = new Point();
			try {
				this.getWindowManager().getDefaultDisplay().getRealSize(size);
				sW = size.x;
				sH = size.y;
			} catch (NoSuchMethodError e){
				// If getRealSize is missing, sW and sH stay 0, so the screen ratio below is NaN
				// and the else branch sets a 0 by 0 size.
				Log.i("error", "it can't work");
			}
		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			sW = metrics.widthPixels;
			sH = metrics.heightPixels;
		}

		float screenProportion = (float) sW / (float) sH;

		ViewGroup.LayoutParams lp = videoView.getLayoutParams();
		
		// Fits inside the screen: a 1920x1080 video on a 1080x2340 screen is wider and gets
		// 1080x607, while on 2340x1080 it is narrower and gets 1920x1080.
		if ( videoProportion > screenProportion ) {
			lp.width = sW;
			lp.height = (int) (sW / videoProportion);
		} else {
			lp.width = (int) (sH * videoProportion);
			lp.height = sH;
		}
		videoView.setLayoutParams(lp);
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		returnToCaller();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if ( mediaPlayer != null ) {
			outState.putInt(VIDEO_BUNDLE_VAR, mediaPlayer.getCurrentPosition());
			// Marks the release as part of a configuration change so a completion callback
			// arriving meanwhile does not return to the game.
			isRotatingView = true;
			mediaPlayer.release();	
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		// The restored position is applied by seekTo once the recreated surface prepares a new
		// player.
		videoPosition = savedInstanceState.getInt(VIDEO_BUNDLE_VAR);
		isRotatingView = false;
	}
}
