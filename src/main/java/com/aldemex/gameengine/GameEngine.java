/*
 * Bridges an Android activity, a GLSurfaceView and the native game interface through one lazily
 * created shared engine. Touch and key input arrives on the UI thread and goes into a fixed ring
 * of reusable Event objects under a lock. The GL render thread drains that ring once per frame
 * after painting, passes each event to AndroidInterface and then sleeps to hold the target frame
 * rate. init must run before start, and start creates the view whose renderer callbacks later set
 * up the engine. Static helpers cover localized strings, asset and file reading, GL state toggles
 * and layout params scaled by the engine's scale factors.
 */
package com.aldemex.gameengine;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.aldemex.cinterface.AndroidInterface;
import com.aldemex.gameengine.gui.GUIKeyboard;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 *
 * Motor del juego en Android
 *
 */

public class GameEngine implements GLSurfaceView.Renderer, View.OnTouchListener {

	RelativeLayout layout;
	float scaleX, scaleY;
	GameActivity activity;
	private boolean initialized;
	GLSurfaceView glView;
	String resourcePackageName;
	Event currentEvent;
	/**
	 * Cached GL enable state, so the setters below issue GL calls only when the value actually
	 * changes.
	 */
	private static boolean textureModeEnabled = false, colorArrayModeEnabled = false;

	int screenWidth, screenHeight;
	/**
	 * Created on the first call to sharedEngine() and reused after that.
	 */
	static GameEngine sharedEngine = null;

	boolean loopPaused;
	long lastTimeMillis;
	float fps;
	public FPSCounter fpsCounter;
	/**
	 * Both are -1 when the ring is empty (onSurfaceCreated sets this). Otherwise they are the
	 * slots of the oldest and newest queued events, wrapping at eventList.length.
	 */
	int firstEventIndex, lastEventIndex;
	/**
	 * All 32 Event objects are made once and then overwritten in place, so an event handed out is
	 * only valid until its slot is reused.
	 */
	Event eventList[];

	private GameEngine() {

		Log.d("GameEngine", "GameEngine()");

		loopPaused = false;
		lastTimeMillis = System.currentTimeMillis();
		fps = 30.0f;
		fpsCounter = new FPSCounter();
		eventList = new Event[32];

		for ( int i = 0 ; i < eventList.length ; i++ ) {

			eventList[i] = new Event();

		}

		// Holds a copy of the most recent press so that hasMoved can compare later moves against
		// it.
		lastPressEvent = new Event();

	}

	/**
	 * Builds the instance on the first call, so every later call returns that same object.
	 */
	public static GameEngine sharedEngine() {

		if ( sharedEngine == null ) {

			sharedEngine = new GameEngine();

		}

		return sharedEngine;

	}

	/**
	 * Must run before start(), which builds its view from this activity. Setting initialized to
	 * false makes the next onSurfaceCreated count as a fresh start.
	 */
	public void init(GameActivity activity) {

		this.activity = activity;
		resourcePackageName = activity.getPackageName();
		initialized = false;

	}

	/**
	 * Moves lastEventIndex forward and returns the slot for the caller to fill. When the ring is
	 * full the oldest event is dropped. For example, with first=0 and last=31, last wraps to 0,
	 * which equals first, so first becomes 1 and slot 0 is overwritten. Starting from empty (both
	 * -1), last becomes 0 and first follows it to 0.
	 */
	Event addEvent() {

		synchronized(eventList) {

			lastEventIndex++;

			if ( lastEventIndex == eventList.length )
				lastEventIndex = 0;

			// Sumamos a la lista
			if ( lastEventIndex == firstEventIndex ) {

				Log.w("TOUCH", "No caben eventos en la cola, ¿aumentar el tamaño?");
				firstEventIndex++;

				if ( firstEventIndex == eventList.length )
					firstEventIndex = 0;

			}

			Event evt = eventList[lastEventIndex];

			if ( firstEventIndex == -1 ) {

				firstEventIndex = lastEventIndex;

			}

			return evt;

		}

	}

	void addEvent(MotionEvent motionEvent) {

		// The slot is filled under the lock, so pollEvent never hands out a half-written event.
		synchronized(eventList) {

			// The lock is reentrant, so the nested synchronized block in addEvent() takes the same
			// monitor.
			addEvent().set(motionEvent);

		}

	}

	void addEvent(int keyCode) {

		synchronized(eventList) {

			addEvent().set(keyCode);

		}

	}

	/**
	 * Returns the oldest queued slot, or null when the ring is empty. Taking the last remaining
	 * event resets both indices to -1.
	 */
	Event pollEvent() {

		synchronized(eventList) {

			Event evt = null;

			if ( firstEventIndex != -1 ) {

				evt = eventList[firstEventIndex];

				if ( firstEventIndex == lastEventIndex ) {

					// Hemos sacado el único evento
					lastEventIndex = firstEventIndex = -1;

				}
				else {

					// Buscamos el siguiente evento
					firstEventIndex++;

					if ( firstEventIndex == eventList.length )
						firstEventIndex = 0;

				}

			}

			return evt;

		}

	}

	public final Event getCurrentEvent() {

		return currentEvent;		

	}

	public final int getTouchCount() {

		return currentEvent.numTouches;

	}

	public final int getTouchId(int touchIndex) {

		return currentEvent.touchId[touchIndex];

	}

	/**
	 * Divides raw pixel coordinates by the engine scale to get layout units. For example, x=300
	 * with scaleX=2 gives 150.
	 */
	public final float getTouchX() {

		return currentEvent.getX() / GameEngine.sharedEngine().getScaleX();

	}

	public final float getTouchY() {

		return currentEvent.getY() / GameEngine.sharedEngine().getScaleY();

	}

	public final float getTouchX(int touchIdx) {

		return currentEvent.touchX[touchIdx] / GameEngine.sharedEngine().getScaleX();

	}

	public final float getTouchY(int touchIdx) {

		return currentEvent.touchY[touchIdx] / GameEngine.sharedEngine().getScaleY();

	}


	public final long getDownTime() {

		return currentEvent.downTime;

	}

	public final long getEventTime() {

		return currentEvent.eventTime;

	}

	// Empezamos a tratar los eventos de toque
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Any touch hides a visible soft keyboard, even before the engine is initialized.
		if (GUIKeyboard.sharedKeyboard().isVisible()){
			GUIKeyboard.sharedKeyboard().hide();
		}

		// Touches that arrive before the first onSurfaceCreated are dropped. Returning true
		// consumes the event in every case.
		if ( initialized ) addEvent(event);

		return true;

	}

	/**
	 * The runnable runs on the GL render thread, where GL calls and native calls are made.
	 */
	public void queueEvent(Runnable runnable) {

		glView.queueEvent(runnable);

	}

	/**
	 * Posted through the view's handler, so the runnable runs on the UI thread after the delay.
	 */
	public void postDelayed(Runnable runnable, long delay) {

		glView.postDelayed(runnable, delay);

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void start() {

		// Lanzamos el OpenGL View
		glView = new GLSurfaceView(activity);
		glView.setEGLContextClientVersion(2);
		glView.setZOrderOnTop(true);

		/*setEGLConfigChooser(8, 8, 8, 8, 16, 8) permite seleccionar una
		 * configuración que soporte un color de 8 bits por canal, 16 bits de buffer 
		 * de profundidad, y 8 bits de buffer stencil.*/
		glView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);

		// Transparencia en la vista
	    glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		
		// setPreserveEGLContextOnPause exists only from API 11 onward, so it is guarded by a
		// version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		  //Make sure we retain our drawings when app goes background
		  glView.setPreserveEGLContextOnPause(true);
		}

		glView.setRenderer(this);

		// Lanzamos el layout y lo ponemos encima
		layout = new RelativeLayout(activity);

		WindowManager.LayoutParams params = activity.getWindow().getAttributes(); 
		// The view is sized from the window's own layout width and height.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(params.width, params.height);

		param.leftMargin = 0;
		param.topMargin = 0;

		layout.addView(glView, param);

		activity.setContentView(layout);

		// Al revisar marcas de tiempo del bucle de juego las tomamos desde ya
		lastTimeMillis = System.currentTimeMillis();

		glView.setOnTouchListener(this);
		fpsCounter.reset();

	}

	public void stop() {


	}

	public void pause() {

		glView.onPause();
		// Zeroing the size makes the next onSurfaceChanged treat any size as new. That re-runs
		// determineGraphicSupport and onResize after a resume.
		screenHeight = screenWidth = 0;

	}

	public void resume() {

		glView.onResume(); 

	}

	public void pauseMainLoop() {

		loopPaused = true;

	}

	public void resumeMainLoop() {

		loopPaused = false;

	}

	public final GameActivity mainActivity() {

		return activity;

	}

	public final void startActivity(Intent intent) {

		activity.startActivity(intent);

	}

	public final Context getContext() {

		return activity;

	}

	public final AssetManager getAssets() {

		return activity.getAssets();

	}

	public final Resources getResources() {

		return activity.getResources();

	}

	public final SharedPreferences getPreferences() {

		return activity.getPreferences(Context.MODE_PRIVATE);

	}

	/* Permite un control sobre la identificación de los strings */
	public final static String getString(String name) {

		// Falls back to returning the name itself when no string resource has that name, so a
		// missing key shows up as raw text instead of an exception.
		Resources resources = GameEngine.sharedEngine().getResources();

		// Buscamos el identificador para el recurso localizado
		int resId = resources.getIdentifier(name, "string", GameEngine.sharedEngine().resourcePackageName);
		if (resId != 0) {

			return resources.getString(resId);

		} else {

			return name;

		}

	}
	
	/**
	 * Works like getString but looks in plurals resources and picks the form for the given
	 * quantity.
	 */
	public final static String getQuantityString ( String name, int quantity ) {
	
		Resources resources = GameEngine.sharedEngine().getResources();

		// Buscamos el identificador para el recurso localizado
		int resId = resources.getIdentifier(name, "plurals", GameEngine.sharedEngine().resourcePackageName);
		if (resId != 0) {

			return resources.getQuantityString(resId, quantity);

		} else {

			return name;

		}
		
	}

	public final RelativeLayout getLayout() {

		return layout;

	}

	public final int getScreenWidth() {

		return screenWidth;

	}

	public final int getScreenHeight() {

		return screenHeight;

	}

	public final float getFPS() {

		return fps;

	}

	public void setFPS(float fps) {

		this.fps = fps;

	}

	/**
	 * Returns null, not an exception, when the asset cannot be opened.
	 */
	public InputStream openAsset(String fileName) {

		InputStream in = null;

		try {

			in = activity.getAssets().open(fileName);

		} catch (IOException e) { }

		return in;

	}

	/**
	 * A name starting with the path separator is opened as an absolute file, and anything else as
	 * an asset. The name must be non-empty because its first character is read. Returns null if
	 * opening fails.
	 */
	public final InputStream openResource(String fileName) {

		InputStream in;

		if ( fileName.charAt(0) != File.separatorChar ) {

			in = sharedEngine().openAsset(fileName);

		} else {

			in = null;
			try {

				in = new FileInputStream(new File(fileName));

			} catch (Exception e) { }

		}

		return in;

	}

	/**
	 * Leer un Raw en un String
	 *
	 * @param inputStream Recurso a leer
	 * @return String contenido del recurso
	 *
	 */
	public static String readString(InputStream inputStream) {

		// A null stream gives "". The stream is always closed. After an IOException the text read
		// so far is returned.
		String s;

		if (inputStream != null) {

			Writer writer = new StringWriter();

			try {

				char[] buffer = new char[1024];

				try {

					Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
					int n;

					while ((n = reader.read(buffer)) != -1) {

						writer.write(buffer, 0, n);

					}

				} finally {

					inputStream.close();

				}

			} catch (IOException e) {

				e.printStackTrace();

			}

			s = writer.toString();

		} else {

			s = "";

		}

		return s;

	}

	/**
	 * Returns null when the file cannot be found.
	 */
	public static byte[] readFile(String fileName) {

		byte[] buffer = null;

		try {

			FileInputStream fis = new FileInputStream(fileName);
			buffer = readFile(fis);

		} catch (FileNotFoundException e) { 

			e.printStackTrace();

		}

		return buffer;

	}

	/**
	 * Reads in 2048-byte chunks until end of stream. Returns null on a read error and closes the
	 * stream on every path.
	 */
	public static byte[] readFile(InputStream inputStream) {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[2048];
		int count;

		try {

			while ((count = inputStream.read(b)) != -1)
				bos.write(b, 0, count);

		} catch (IOException e) {

			return null;

		} finally {

			try {

				inputStream.close();

			} catch (Exception e) {}

		}

		return bos.toByteArray();

	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		Log.d("GameEngine", "onSurfaceCreated");

		// Clears the ring, so events queued before the surface was recreated are discarded.
		lastEventIndex = -1;
		firstEventIndex = -1;
		
		/* Inicializar el motor de juego, tenemos la superficie y nos toca meternos en materia */
		if ( !initialized ) {

			// The first surface starts the game. A later call means the GL context was recreated,
			// so native GL objects are reloaded.
			activity.onEngineStarted();
			initialized = true;

		}
		else {

			/* Es un resume, avisamos */
			GameActivity.isFirstTime = true;
			AndroidInterface.reloadGLObjects();

		}

	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		Log.d("GameEngine", "onSurfaceChanged: " + width + "x" + height);

		// Runs the capability check and resize only when the size really changes; pause() forces
		// this by zeroing the size.
		if ( (width != screenWidth) || (height != screenHeight) ) {

			screenWidth = width;
			screenHeight = height;

			// Ver las características que soporta el motor de juego para lanzar todo esto
			determineGraphicSupport(gl, width, height);

			// Hacer un resize
			activity.onResize(width, height);

		}

	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.Renderer#onDrawFrame(javax.microedition.khronos.opengles.GL10)
	 */
	@Override
	public void onDrawFrame(GL10 gl) {

		if ( !loopPaused ) {

			// Paint first, then dispatch the input gathered since the last frame, so input affects
			// the next paint.
			AndroidInterface.paint(GameActivity.renderHigh);
			// Revisar eventos en la cola y dárselos al juego
			processEvents();

			fpsCounter.tick();

			long currentTimeMillis = System.currentTimeMillis();
			// The time since the previous frame ended, which is roughly the work time of this
			// frame. At fps=30 the target is 33.3 ms, so a frame that took 10 ms sleeps 23 ms.
			float sleepTime = currentTimeMillis - lastTimeMillis;
			float delayTime = 1000f / fps;

			if ( sleepTime < delayTime ) {

				try {

					Thread.sleep((int) (delayTime - sleepTime));

				} catch (InterruptedException e) {

					Thread.yield();

				}

			} else {

				// Ceder el control al otro hilo al menos para que procese lo que debe
				Thread.yield();

			}

			lastTimeMillis = System.currentTimeMillis();

		}

	}

	public void determineGraphicSupport(GL10 gl, int w, int h) {

		int arGlMaxTextureSize[] = new int[1];
		gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, arGlMaxTextureSize, 0);
		// One static flag on GameActivity needs a max texture size of at least 2048 and both sides
		// above 480.
		if (arGlMaxTextureSize[0] >= 2048 && w > 480 && h > 480) {

			GameActivity.retina = true;

		} else {

			GameActivity.retina = false;

		}

		// The sides are swapped so that h is the longer one, which makes the ratio test below
		// independent of orientation. For example, 1024x768 gives 1.33, below 1.4, so the flag is
		// set. 1280x800 gives 1.6, so it is cleared.
		if ( w > h ) {

			int aux = h;
			h = w;
			w = aux;

		}

		if ((float) h / (float) w < 1.4f) {

			GameActivity.iPad = true;

		} else {

			GameActivity.iPad = false;

		}

		GameActivity.renderHigh = false;

	}

	private boolean validateEvent(Event event) {

		boolean ret = true;

		switch(event.eventType) {
			
		// Eventos de toque
		case AndroidInterface.EVENTTOUCH_TYPE_PRESS:
		case AndroidInterface.EVENTTOUCH_TYPE_MOVE:
		case AndroidInterface.EVENTTOUCH_TYPE_RELEASE:
		case AndroidInterface.EVENTTOUCH_TYPE_CANCEL:
			
			// Touch events without coordinate or id arrays are rejected. Every other event type
			// passes.
			ret = (event.touchId != null) && (event.touchX != null) && (event.touchY != null);
			
			break;

		}

		return ret;

	}

	/** 
	 * Evalúa si se ha movido o no un elemento de la pantalla para generar 
	 * eventos de movimiento
	 * 
	 * @param event
	 * @return boolean
	 */
	public boolean hasMoved(Event event){

		// Filters moves only while the native side reports a menu. It checks pointers up to the
		// smaller of the two touch counts. If any pointer is within 5 pixels of the last press on
		// both axes, the move is treated as a tap and suppressed.
		boolean ret = true;

		if(AndroidInterface.isInMenu()){

			int k = event.getNumTouches();
			int max = lastPressEvent.getNumTouches();

			if(k > max) k = max;

			for(int j=0;j<k;j++){

			  float x = event.getX(j);
			  float y = event.getY(j);

			  x = Math.abs(x - lastPressEvent.getX(j));
			  y = Math.abs(y - lastPressEvent.getY(j));

			  if(x < 5 && y < 5){
				  ret = false;
				  break;
			  }
			}
		}

		return ret;

	}

	static Event lastPressEvent;

	void processEvents() {
 
		// currentEvent keeps the event being dispatched so the getters above read it. It is null
		// once the queue is empty.
		while ( (currentEvent = pollEvent()) != null ) {

			if ( !validateEvent(currentEvent) ) {

				continue;

			}

			switch(currentEvent.getEventType()) {
			
			case AndroidInterface.EVENTTOUCH_TYPE_PRESS:
				AndroidInterface.touchEvent(AndroidInterface.EVENTTOUCH_TYPE_PRESS, currentEvent.getTouchId(), currentEvent.getX(), currentEvent.getY());
				// Keeps a copy of the press: the ring slot is reused by later events.
				lastPressEvent.set(currentEvent);
				break;
			case AndroidInterface.EVENTTOUCH_TYPE_MOVE:
				if(hasMoved(currentEvent)){
					AndroidInterface.touchEvent(AndroidInterface.EVENTTOUCH_TYPE_MOVE, currentEvent.getTouchId(), currentEvent.getX(), currentEvent.getY());
				}
				break;
			case AndroidInterface.EVENTTOUCH_TYPE_RELEASE:
				AndroidInterface.touchEvent(AndroidInterface.EVENTTOUCH_TYPE_RELEASE, currentEvent.getTouchId(), currentEvent.getX(), currentEvent.getY());
				break;
			case AndroidInterface.EVENTTOUCH_TYPE_CANCEL:
				AndroidInterface.touchEvent(AndroidInterface.EVENTTOUCH_TYPE_CANCEL, currentEvent.getTouchId(), currentEvent.getX(), currentEvent.getY());
				break;

			// Eventos de tecla
			case 100:
				switch (currentEvent.keyCode) {
				case KeyEvent.KEYCODE_BACK:{

					// Si el juego lo indica, se delega en la actividad
					 if(AndroidInterface.onBackPressed()){				
						 // This runs on the GL thread, so the activity's back handling is posted
						 // to the UI thread. It happens only when the native side returns true.
						 activity.runOnUiThread(new Runnable() { 
							 public void run() {
								 activity.__onBackPressed();
							 }
						 });
					 }

				}
				break; // KEYCODE_BACK

				} // End of switch (event.keyCode)

				break;

			} // End of switch(event.getEventType())

		} // End of while loop
		
	}

	public final float getScaleX() {

		return scaleX;

	}

	public final float getScaleY() {

		return scaleY;

	}

	public static boolean isTextureModeEnabled() {

		return textureModeEnabled;

	}

	/**
	 * Only toggles GL state when the value changes. It must be called on the thread that owns the
	 * current GL context.
	 */
	public static void setTextureModeEnable(boolean enable) {

		if ( enable != textureModeEnabled ) {

			textureModeEnabled = enable;

			if (enable) {
				
				GLES20.glEnable(GLES20.GL_TEXTURE_2D);
				GLES20.glEnable(GL10.GL_TEXTURE_COORD_ARRAY);
				
			} else {
				
				GLES20.glDisable(GLES20.GL_TEXTURE_2D);
				GLES20.glDisable(GL10.GL_TEXTURE_COORD_ARRAY);
				
			}

		}

	}

	public static boolean isColorArrayModeEnabled() {

		return colorArrayModeEnabled;

	}

	public static void setColorArrayModeEnable(boolean enable) {

		if ( enable != colorArrayModeEnabled ) {

			colorArrayModeEnabled = enable;

			if (enable)
				GLES20.glEnable(GL10.GL_COLOR_ARRAY);
			else
				GLES20.glDisable(GL10.GL_COLOR_ARRAY);

		}

	}

	/**
	 * Converts layout units to pixels using the engine scale. Adding 1 before truncation rounds
	 * the size up. For example, w=100 with scale 1.5 gives 151, and x=10 gives a margin of 15.
	 */
	public static RelativeLayout.LayoutParams relativeLayoutParams(float x, float y, float w, float h) {

		float scx = sharedEngine().getScaleX();
		float scy = sharedEngine().getScaleY();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (w * scx + 1), (int) (h * scy + 1));
		params.leftMargin = (int) (x * scx);
		params.topMargin = (int) (y * scy);

		return params;

	}

}
