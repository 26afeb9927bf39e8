package com.aldemex.gameengine;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.aldemex.cinterface.CommunicationsFacadeEventsBridge;
import com.aldemex.communications.apps.ConnectivityFacade;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Test helper: starts GameActivity on Robolectric and plays the device's part, which Robolectric
 * does not: it gives the engine its surface and frames, and touches the engine's view.
 */
public class GameHost {

	/** Screen of the tests: retina (both sides over 480) and not a tablet (16:9). */
	public static final int WIDTH = 1280, HEIGHT = 720;

	/** A GL10 whose maximum texture size is 2048; every other call does nothing. */
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				if (method.getName().equals("glGetIntegerv"))
					((int[]) args[1])[(Integer) args[2]] = 2048;
				return null;
			});

	/**
	 * Starts GameActivity as in a new process (the engine, facade and bridge of an earlier test are
	 * dropped) and gives the engine its surface and a few frames.
	 */
	public static ActivityController<GameActivity> start() {
		drop(GameEngine.class, "sharedEngine");
		drop(ConnectivityFacade.class, "_pzfSharedInstance");
		drop(CommunicationsFacadeEventsBridge.class, "_instance");
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		surface();
		frames(3);
		return controller;
	}

	/** The device creates (or re-creates) the engine's surface, WIDTH x HEIGHT. */
	public static void surface() {
		GameEngine engine = GameEngine.sharedEngine();
		engine.onSurfaceCreated(GL, null);
		engine.onSurfaceChanged(GL, WIDTH, HEIGHT);
	}

	public static void frames(int n) {
		for (int i = 0; i < n; i++)
			GameEngine.sharedEngine().onDrawFrame(GL);
	}

	/** A one-finger touch (MotionEvent.ACTION_*) at x, y on the engine's view, in view pixels. */
	public static void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		GameEngine.sharedEngine().glView.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void drop(Class<?> c, String field) {
		try {
			Field f = c.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
