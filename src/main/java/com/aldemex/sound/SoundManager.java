/*
 * Plays short sound effects through one shared SoundPool and background music through one shared
 * MediaPlayer, behind a lazily created singleton. initSoundManager must run before any load or
 * play call, since it creates the pool, the key-to-sample map and the AudioManager used for music
 * volume. Effects are registered under string keys and played by key, and looping effects have
 * their stream ids queued so killSoundLoops can stop them together. The pool, map and player are
 * static and outlive the instance until cleanup releases them and drops the singleton.
 */
package com.aldemex.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.FileDescriptor;
import java.util.HashMap;
import java.util.Vector;

public class SoundManager {

	/**
	 * Cleared by cleanup, so the next getSoundManager call builds a new instance with both enable
	 * flags set back to true, an empty loop queue and no music key.
	 */
	private static SoundManager soundManager = null;

	public static AudioManager mAudioManager;
	public static SoundPool mSoundPool;
	public static MediaPlayer mMediaPlayer;
	
	/**
	 * Maps caller keys to SoundPool sample ids; loadSound, isSoundLoaded and removeSound need
	 * initSoundManager to have run first, while playSound checks for null instead.
	 */
	private static HashMap<String, Integer> sounds;

	/**
	 * Key of the music now held by mMediaPlayer; loadMusic compares against it to skip reloading
	 * the same track.
	 */
	private String keyMusic 										= null;
	/**
	 * Stream ids of looping effects, kept until killSoundLoops stops them.
	 */
	private Vector<Integer> killLoopSoundQueue 				= new Vector<>();
	private static Context mContext;
	
	public static boolean soundsEnable;
	public static boolean musicEnable;

	private SoundManager() {
		soundsEnable = true;
		musicEnable = true;
	}

	public static SoundManager getSoundManager() {
		if (soundManager == null) {
			soundManager = new SoundManager();
		}
		return soundManager;
	}
	
	public void initSoundManager(Context theContext, int chanels) {
		
		// Guarded on the pool, so repeated calls keep the first context and channel count; after
		// cleanup the pool is null and this runs again.
		if(mSoundPool == null){
			mContext = theContext;
			mSoundPool = new SoundPool(chanels, AudioManager.STREAM_MUSIC, 0);
			sounds = new HashMap<String, Integer>();
			mAudioManager = (AudioManager) mContext .getSystemService(Context.AUDIO_SERVICE);
		}
		
	}
	
	
	
	public void loadSound(String key, int resourceID){
		
		int handler;
		
		Integer id = sounds.get(key);
		
		// An existing key is never reloaded or replaced, even if a different resource is passed;
		// call removeSound first to swap it.
		if(id == null){
			handler = mSoundPool.load(mContext, resourceID, 1);
			sounds.put(key, Integer.valueOf(handler));
		}
		
	}
	
	public void loadSound(String key, String resourceID){
		
		int handler;
		
		Integer id = sounds.get(key);
		
		if(id == null){
			// Same as the resource overload, but the sample is loaded from a file path.
			handler = mSoundPool.load(resourceID, 1);
			sounds.put(key, Integer.valueOf(handler));
		}
		
	}
	
	public void loadMusic(String key, int ResourceID){
		
		// The current player is reused when the key matches; otherwise the old one is released
		// first. MediaPlayer.create returns a prepared player, or null on failure, which the play
		// methods check.
		if(keyMusic == null || keyMusic.compareTo(key) != 0){
			if(mMediaPlayer != null){
				mMediaPlayer.release();
			}
			mMediaPlayer = MediaPlayer.create(mContext, ResourceID);
			keyMusic 	= key;
		}
		
	}
	
	/** Load music from assets folder of the APK **/
	public boolean loadMusicFromResourcesGivenName(String musicFileName){
		
		boolean result = false;
		
		// The old player is released even when the same file is requested, unlike loadMusic.
		if(mMediaPlayer != null){
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		try {
			AssetFileDescriptor afd = mContext.getAssets().openFd(musicFileName);
			mMediaPlayer = new MediaPlayer();
			FileDescriptor fd = afd.getFileDescriptor();
			// An asset can sit inside the APK file, so the start offset and length select just its
			// bytes.
			mMediaPlayer.setDataSource(fd,afd.getStartOffset(),afd.getLength());
			afd.close();
            mMediaPlayer.prepare();
			keyMusic 	= musicFileName;
			result = true;
		} catch (Exception e) {
			// On any failure the method returns false and keyMusic keeps its earlier value;
			// mMediaPlayer is null if opening failed, or an unprepared player if a later step
			// failed.
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	public boolean isSoundLoaded(String key){
		return sounds.containsKey(key); 
	}

	public void playSound(String key, float deviationVolume, int streamID) {

		if(soundsEnable && sounds != null && key != null){
			
			Integer sid = sounds.get(key);
			if (sid != null) {
				
				// streamID is passed as SoundPool's loop count (0 plays once, -1 loops forever),
				// not as a stream id; priority is 0, rate 1, and both channels get the same
				// volume.
				int streamIdent = mSoundPool.play(sid.intValue(), deviationVolume, deviationVolume, 0, streamID, 1);
				
				// play returns 0 when it fails, so only streams that really loop are queued.
				if(streamID != 0 && streamIdent != 0){
					killLoopSoundQueue.add(Integer.valueOf(streamIdent));
				}
				
			}
			
		}
	}
	
	public void playMusic(boolean inLoop, float volume){
		
		if (musicEnable && mMediaPlayer != null) {
			
			float actualVolume			= mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume				= mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
			// Half of the device's music volume ratio, scaled by volume: with stream volume 10 of
			// 15 and volume 1.0, (10/15)/2*1 gives about 0.33.
			float volumen 				= (actualVolume / maxVolume)/2*volume;
			mMediaPlayer.setVolume(volumen, volumen);
			
			mMediaPlayer.setLooping(inLoop);
			mMediaPlayer.start();
			
		}
	}
	
	public void killSoundLoops(){
		
		for (int i = 0; i < killLoopSoundQueue.size(); i++) {
			mSoundPool.stop(killLoopSoundQueue.elementAt(i).intValue());
		}
		// Stopped streams are dropped so later calls don't stop them again.
		killLoopSoundQueue.removeAllElements();
		
	}
	
	public void stopMusic(){
		// A paused player is left as it is, since isPlaying is false for it.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			// a stopped player has to be prepared again before it can start
			try {
				mMediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    public void pauseMusic(){
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
            mMediaPlayer.pause();
        }
    }
    
    public void resumeMusic(){
        
        if(musicEnable && mMediaPlayer != null && !mMediaPlayer.isPlaying()){
            mMediaPlayer.start();
        }
        
    }
    
    public boolean isMusicPlay(){
    	
    	return (mMediaPlayer != null && mMediaPlayer.isPlaying());
    	
    }
	
	public void removeSound(String key) {

		Integer sid = sounds.get(key);
		if (sid != null) {
			mSoundPool.unload(sid.intValue());
			sounds.remove(key);
		}
	}

	public void cleanup() {

		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		
		if (sounds != null) {
			sounds.clear();
		}
		
		if (mAudioManager != null) {
			mAudioManager.unloadSoundEffects();
		}
		
		// Dropping the instance resets the enable flags and loop queue on the next
		// getSoundManager; because the pool is now null, initSoundManager builds a new pool and
		// map.
		soundManager = null;
		
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
	}
	
	public void cleanMusic() {
		
		if (mAudioManager != null) {
			mAudioManager.unloadSoundEffects();
		}	
		
		// Only the player is released; the sound pool and loaded effects stay usable.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
	}
}
