/*
 * Robolectric tests of GameActivity driven through GameHost, which resets the engine, facade and
 * bridge singletons and supplies the surface and frames. Native calls are observed through
 * NativeLog, which is cleared before each test; its find is expected to return the matching
 * "native ..." line, or null when there is none. The tests cover startup wiring, touch forwarding
 * with pointer ids, dropping small moves in a menu, the back key, the GL reload on a second
 * surface, and facade observer callbacks that must reach their natives.
 */
package com.aldemex.gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.aldemex.NativeLog;
import com.aldemex.cinterface.CommunicationsFacadeEventsBridge;
import com.aldemex.communications.apps.ConnectivityFacade;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	@Before
	public void clearLog() {
		// The log is static, so without clearing it a line written in an earlier test would
		// satisfy find here.
		NativeLog.clear();
	}

	@Test
	public void startCreatesFacadeBindsBridgeSetsViewAndStartsSceneAndRotationKeepsTheActivity() {
		ActivityController<GameActivity> controller = GameHost.start();
		GameActivity activity = controller.get();
		GameEngine engine = GameEngine.sharedEngine();

		ConnectivityFacade facade = ConnectivityFacade.getInstance();
		assertNotNull(facade);
		assertTrue(facade._registrationObserver instanceof CommunicationsFacadeEventsBridge);
		assertSame(engine.glView, engine.getLayout().getChildAt(0));
		assertSame(engine.getLayout(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// The first two arguments are GameHost's WIDTH and HEIGHT given to onSurfaceChanged.
		assertEquals("native initCScene(1280, 720, 2, true, true, false)", NativeLog.find("initCScene"));
		assertEquals(2f, engine.getScaleX(), 0f);
		assertNotNull(NativeLog.find("paint"));

		// a rotation or a keyboard is handled by the running activity, which is not created again
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		config.screenWidthDp = 360;
		config.screenHeightDp = 640;
		config.keyboard = Configuration.KEYBOARD_QWERTY;
		config.keyboardHidden = Configuration.KEYBOARDHIDDEN_NO;
		// The configuration change includes orientation, screen size and keyboard; assertSame
		// shows the controller still holds the same activity, so it was not recreated.
		controller.configurationChange(config);
		assertSame(activity, controller.get());
	}

	/** A touch on the engine's view by pointers of the given ids, each at (100 * (id + 1), 400). */
	private static void pointers(int action, int... ids) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 100 * (ids[i] + 1);
			coords[i].y = 400;
		}
		// Every pointer gets its coordinates from its id, so pointer 0 is at x 100 and pointer 1
		// at x 200. For pointer actions, the index of the pointer concerned is taken from the
		// action bits.
		GameEngine.sharedEngine().glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void touchesReachNativeUnderTheirPointerMenusDropOnlyNearMovesAndBackReachesNativeThenActivity() throws Exception {
		GameActivity activity = GameHost.start().get();
		GameHost.touch(MotionEvent.ACTION_DOWN, 100, 200);
		GameHost.touch(MotionEvent.ACTION_MOVE, 140, 260);
		// a second finger goes down, the first lifts, then the second moves and lifts
		pointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 1);
		// With no index bits the pointer index is 0, so pointer id 0 is the one lifting.
		pointers(MotionEvent.ACTION_POINTER_UP, 0, 1);
		pointers(MotionEvent.ACTION_MOVE, 1);
		pointers(MotionEvent.ACTION_UP, 1);
		GameHost.frames(1);
		// in a menu, one frame per event: only the move under 5 px from the press is dropped
		File menu = new File(System.getenv("GAME_STANDIN_MENU"));
		menu.createNewFile();
		try {
			GameHost.touch(MotionEvent.ACTION_DOWN, 500, 500);
			GameHost.frames(1);
			// This move is 2 px from the press in each axis, under the 5 px threshold, so it must
			// be dropped. The next move is 30 px away and must reach native code.
			GameHost.touch(MotionEvent.ACTION_MOVE, 502, 502);
			GameHost.frames(1);
			GameHost.touch(MotionEvent.ACTION_MOVE, 530, 500);
			GameHost.frames(1);
		} finally {
			menu.delete();
		}
		// The back key must be logged as reaching native code, and the activity must then be
		// finishing.
		activity.onBackPressed();
		GameHost.frames(1);

		// The expected native calls use 1 for a press, 2 for a move and 3 for a release, followed
		// by the pointer id and that pointer's coordinates. For example, the second finger going
		// down at (200, 400) gives touchEvent(1, 1, 200, 400).
		assertEquals("native touchEvent(1, 0, 100, 200)", NativeLog.find("touchEvent(1"));
		assertEquals("native touchEvent(2, 0, 140, 260)", NativeLog.find("touchEvent(2"));
		assertEquals("native touchEvent(1, 1, 200, 400)", NativeLog.find("touchEvent(1, 1"));
		assertEquals("native touchEvent(3, 0, 100, 400)", NativeLog.find("touchEvent(3, 0"));
		assertEquals("native touchEvent(2, 1, 200, 400)", NativeLog.find("touchEvent(2, 1"));
		assertEquals("native touchEvent(3, 1, 200, 400)", NativeLog.find("touchEvent(3, 1"));
		assertNull(NativeLog.find("touchEvent(2, 0, 502"));
		assertNotNull(NativeLog.find("touchEvent(2, 0, 530, 500)"));
		assertNotNull(NativeLog.find("onBackPressed"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void secondSurfaceReloadsGLObjects() {
		GameHost.start();
		// The surface created by start is the first one and must not reload GL objects; only the
		// second one does.
		assertNull(NativeLog.find("reloadGLObjects"));
		GameHost.surface();
		assertNotNull(NativeLog.find("reloadGLObjects"));
	}

	@Test
	public void facadeEventsReachTheirNativesOnTheGLThread() throws Exception {
		GameHost.start();
		ConnectivityFacade facade = ConnectivityFacade.getInstance();
		// These observer calls are made from the test thread, while the natives run on the GL
		// thread, so the results are polled below instead of being read at once.
		facade._dataSynchronizatonObserver.onDataReady("save");
		facade._assetMessageObserver.onUpdateInventory("grails", 3, "gift");
		facade._alertObserver.handleAlertMessage("hello", "7", new Vector<String>(Arrays.asList("a", "b")));
		facade._registrationObserver.registrationSuccessful("LONGCODE");
		facade._dataRankingObserver.updatedRanking(1, 2, null);

		String[] expected = { "nOnDataReady(\"save\")", "nOnUpdateInventory(\"grails\", 3, \"gift\")",
				"nHandleAlertMessage(\"hello\", \"7\", [\"a\", \"b\"])", "nRegistrationSuccessful(\"LONGCODE\")",
				"nUpdatedRanking(1, 2, [])" };
		// Each expected call gets up to 5 seconds. The null ranking list is expected to be logged
		// as an empty list "[]".
		for (String call : expected) {
			long end = System.currentTimeMillis() + 5000;
			while (NativeLog.find(call) == null && System.currentTimeMillis() < end)
				Thread.sleep(20);
			assertEquals("native " + call, NativeLog.find(call));
		}
	}
}
