/*
 * Two-way bridge between Java and the native game engine. The static Java methods are callbacks
 * the native side invokes for resources, textures, keyboard input, locale, fonts, ads and
 * tracking. The native declarations let Java drive the scene, input and lifecycle. initInterface
 * loads the native libraries, runs the native init and binds the connectivity events bridge.
 * Texture loads report their size through Texture's static fields, which the size getters read
 * back afterwards.
 */
package com.aldemex.cinterface;

import android.app.Application;
import android.content.res.AssetManager;

import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.gameengine.GameActivity;
import com.aldemex.gameengine.GameEngine;
import com.aldemex.gameengine.gl.Texture;
import com.aldemex.gameengine.gui.FontHelper;
import com.aldemex.gameengine.gui.GUIKeyboard;

import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**	Bridge interface.
 *	This class is the bridge for the Game-Engine
 */
public class AndroidInterface 
{
	/**
	 * Cached on first use by getAssetsManager.
	 */
	private static AssetManager gAssetManager = null		;
	
	/**
	 * Event modes, passed as the first argument of keyboardEvent.
	 */
	public static final int EVENT_MODE_TOUCH_EVENT_MODE		= 1;
	public static final int EVENT_MODE_KEYBOARD_UPDATE		= 2;
	public static final int EVENT_MODE_KEYBOARD_DONE		= 3;
	
	/**
	 * Touch event types, passed as eventType to touchEvent.
	 */
	public static final int EVENTTOUCH_TYPE_PRESS	= 1;
	public static final int EVENTTOUCH_TYPE_MOVE  	= 2;
	public static final int EVENTTOUCH_TYPE_RELEASE = 3;
	public static final int EVENTTOUCH_TYPE_CANCEL  = 4;
	
	/**
	 * Key types, passed as keycode to keyboardEvent.
	 */
	public static final int EVENTKEY_TYPE_KEY_DOWN	= 5;
	public static final int EVENTKEY_TYPE_KEY_UP	= 6;
	
	/**
	 * Returns null when the engine cannot open the resource; otherwise returns the whole stream as
	 * bytes.
	 */
	private static byte[] getFileContent(String filename)
	{
		InputStream is = GameEngine.sharedEngine().openResource(filename);
		return (is == null) ? null : GameEngine.readFile(is) ;
	}
	
	/**
	 * Text and binary loads return the same raw bytes; nothing is decoded here.
	 */
	public static byte[] getContentTextFile(String path, int lenght) 
	{
		return AndroidInterface.getFileContent( path );
	}
	
	public static byte[] getContentBinaryFile(String path, int length) 
	{
		return AndroidInterface.getFileContent( path );
	}
	
	/**
	 * Extracts every signed integer in file order, e.g. the text "10, -3\n7" gives [10, -3, 7].
	 * The bytes are decoded with the platform default charset, and a number outside int range
	 * makes parseInt throw NumberFormatException.
	 */
	public static int[] getContentIntText(String fileName, int lenght)
	{
		final byte[] content = AndroidInterface.getContentTextFile(fileName, lenght);
		final String str = new String(content);
		final Pattern p = Pattern.compile("-?\\d+");
		final Matcher m = p.matcher(str);
		final Vector<Integer> v = new Vector<Integer>();
		
		while (m.find())
			v.add(Integer.parseInt(m.group()));
			
		// Unboxes the collected values into a primitive array of the same length.
		final int[] arr=new int[v.size()];
		int cont = 0;
		
		for (Integer integer : v)
		{
			arr[cont++]=integer;
		}
		
		return arr;
	}
	
	public static void getTextureFile(String filename)
	{
		Texture.createFromFile(filename);
	}
	
	public static void getTextureData(byte[] data, int length, float width, float height) 
	{
		Texture.createFromData(data);
	}
	
	/**
	 * Returns Texture's static width as it stands when called; there is no per-texture lookup.
	 */
	public static float getLastTextureLoadedWidth( )
	{
		return Texture.flamebitTextureWidth;
	}
	
	public static float getLastTextureLoadedHeight( )
	{
		return Texture.flamebitTextureHeight;
	}
	
	/**
	 * Milliseconds since the epoch, widened to double.
	 */
	public static double getAbsoluteTime() 
	{
		return System.currentTimeMillis();
	}
	
	public static double getMotionAngleX()
	{
		return 0;
	}
	public static double getMotionAngleY()
	{
		return 0;
	}
	
	public static String getLocalizedString( String text )
	{
		return text;
	}
	
	/**
	 * Each call replaces the keyboard delegate. Every text change sends KEYBOARD_UPDATE, and the
	 * Enter key (GUIKeyboard.KeyReturn) sends KEYBOARD_DONE with the current text before hiding
	 * the keyboard.
	 */
	public static void showKeyboard( String text, int maxLenght )
	{
		GUIKeyboard kb = GUIKeyboard.sharedKeyboard();
		kb.setDelegate( new GUIKeyboard.Listener()
		{
			@Override
			public void textChanged( String text )
			{
				// Every text change is reported as a key-down update that carries the full current
				// text.
				AndroidInterface.keyboardEvent( EVENT_MODE_KEYBOARD_UPDATE, EVENTKEY_TYPE_KEY_DOWN, text );
			}
			
			@Override
			public void keyboardKeyPressed( char keyID )
			{
				// Keys other than Return are ignored here.
				switch ( keyID )
				{
					// Enter is the keyboard's done key
					case GUIKeyboard.KeyReturn:
						AndroidInterface.keyboardEvent( EVENT_MODE_KEYBOARD_DONE, EVENTKEY_TYPE_KEY_DOWN, GUIKeyboard.sharedKeyboard().getTextValue() );
						GUIKeyboard.sharedKeyboard().hide();
					break;
				}
			}
		});
		// The delegate is set before showing, so input from this keyboard session reaches the new
		// listener.
		kb.show(text, maxLenght);
	}
	
	public static void initInterface(Application context)
	{
		try 
		{
			// The libraries must load before initAndroidInterface, whose implementation lives in
			// them. If any load fails, the catch skips both the native init and the bridge
			// binding.
			System.loadLibrary("openal");
			System.loadLibrary("sqlite3");
	        System.loadLibrary("wbcommlib");
	        System.loadLibrary("AguilaRoja");
	        
	        initAndroidInterface(context);
	        
	        ConnectivityFacade cFacade = ConnectivityFacade.getInstance();
	        // The events bridge is bound only when the facade singleton exists.
	        if (cFacade != null)
	        	CommunicationsFacadeEventsBridge.bindEventManager();
		} catch (UnsatisfiedLinkError e) {
			System.err.println("Native code library failed to load.\n" + e);
		}
	}
	
	public static void checkAds(int frequency)
	{
		// Needs GameActivity.instance and its ads manager to be set.
		GameActivity.instance.adsManager.showAds(frequency);
	}
	
	public static void setFPS(float fps) 
	{
		GameEngine.sharedEngine().setFPS(fps);
	}
	
	public static String getCurrentLocaleLanguage()
	{
		final android.content.res.Configuration config = GameEngine.sharedEngine().mainActivity().getResources().getConfiguration();
		final Locale currentLocale = config.locale;
		// The language code is lowercased using the current locale, e.g. "es".
		final String result = currentLocale.getLanguage().toLowerCase(currentLocale);
		
		return result;
	}
	
	public static AssetManager getAssetsManager( )
	{
		// The first call needs the main activity; later calls return the cached manager.
		if ( AndroidInterface.gAssetManager == null )
		{
			AndroidInterface.gAssetManager = GameEngine.sharedEngine().mainActivity().getAssets();
		}
		
		return AndroidInterface.gAssetManager;
	}
	
	public static float[] generateTypoGlyphs( String typoName, int totalCharacters, float typoSize, int textureWidth, int textureHeight )
	{
		return FontHelper.generateTypoGlyphs(typoName, totalCharacters, typoSize, textureWidth, textureHeight);
	}
	
	public static void getTextureTypo( String typoName, float typoSize, float[] glyph, int glyphLenght, 
			                           float textureWidth, float textureHeight )
	{
		FontHelper.getTextureTypo(typoName, typoSize, glyph, glyphLenght, textureWidth, textureHeight);
	}
	
	public static void updateTextureFile(String filename)
	{
		Texture.updateFromFile(filename);
	}
	
	/**
	 * The native methods resolve only after initInterface has loaded the libraries; calling one
	 * earlier throws UnsatisfiedLinkError.
	 */
	private static native void initAndroidInterface(Application context);

	public static native void initCScene( float pixelsWidth, float pixelsHeigth, float scale, boolean facebook, boolean android, boolean isTablet );
	public static native void keyboardEvent( int event, int keycode, String text );
	public static native void pauseAndroidInterface( );
	public static native boolean onBackPressed( );
	public static native void pauseCScene( );
	public static native void paint( boolean wait );
	public static native void reloadGLObjects( );
	public static native void resumeAndroidInterface( );
	public static native void touchEvent( int eventType, int pointerId, float x, float y );
	public static native void unloadAndroidInterface( );
	public static native boolean isInMenu( );
	
	public static void trackActionJavaInterface(String action)
	{
		// Needs GameActivity.instance to be set.
		GameActivity.instance.wappierInterface.trackAction(action);
	}
	
	public static void setGameRefJavaInterface()
	{
		GameEngine.sharedEngine().fpsCounter.setWappierTimeRef();
	}
	
	public static void setMenuRefJavaInterface()
	{
		GameEngine.sharedEngine().fpsCounter.resWappierTimeRef();
	}
}
