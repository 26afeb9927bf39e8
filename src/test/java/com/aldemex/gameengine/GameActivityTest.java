package com.aldemex.gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.ViewGroup;

import com.aldemex.NativeLog;
import com.aldemex.cinterface.CommunicationsFacadeEventsBridge;
import com.aldemex.communications.apps.ConnectivityFacade;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	@Before
	public void clearLog() {
		NativeLog.clear();
	}

	@Test
	public void startCreatesFacadeBindsBridgeSetsViewAndStartsScene() {
		GameActivity activity = GameHost.start().get();
		GameEngine engine = GameEngine.sharedEngine();

		ConnectivityFacade facade = ConnectivityFacade.getInstance();
		assertNotNull(facade);
		assertTrue(facade._registrationObserver instanceof CommunicationsFacadeEventsBridge);
		assertSame(engine.glView, engine.getLayout().getChildAt(0));
		assertSame(engine.getLayout(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals("native initCScene(1280, 720, 2, true, true, false)", NativeLog.find("initCScene"));
		assertEquals(2f, engine.getScaleX(), 0f);
		assertNotNull(NativeLog.find("paint"));
	}

	@Test
	public void pressesAndMoveReachNativeWithTheirPointerAndBackReachesNativeThenActivity() {
		GameActivity activity = GameHost.start().get();
		GameHost.touch(MotionEvent.ACTION_DOWN, 100, 200);
		GameHost.touch(MotionEvent.ACTION_MOVE, 140, 260);
		// a second finger goes down: the acting pointer is the second one
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		props[1].id = 1;
		coords[1].x = 300;
		coords[1].y = 400;
		GameEngine.sharedEngine().glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		activity.onBackPressed();
		GameHost.frames(1);

		assertEquals("native touchEvent(1, 0, 100, 200)", NativeLog.find("touchEvent(1"));
		assertEquals("native touchEvent(2, 0, 140, 260)", NativeLog.find("touchEvent(2"));
		assertEquals("native touchEvent(1, 1, 300, 400)", NativeLog.find("touchEvent(1, 1"));
		assertNotNull(NativeLog.find("onBackPressed"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void secondSurfaceReloadsGLObjects() {
		GameHost.start();
		assertNull(NativeLog.find("reloadGLObjects"));
		GameHost.surface();
		assertNotNull(NativeLog.find("reloadGLObjects"));
	}

	@Test
	public void facadeEventsReachTheirNativesOnTheGLThread() throws Exception {
		GameHost.start();
		ConnectivityFacade facade = ConnectivityFacade.getInstance();
		facade._dataSynchronizatonObserver.onDataReady("save");
		facade._assetMessageObserver.onUpdateInventory("grails", 3, "gift");
		facade._alertObserver.handleAlertMessage("hello", "7", new Vector<String>(Arrays.asList("a", "b")));
		facade._registrationObserver.registrationSuccessful("LONGCODE");
		facade._dataRankingObserver.updatedRanking(1, 2, null);

		String[] expected = { "nOnDataReady(\"save\")", "nOnUpdateInventory(\"grails\", 3, \"gift\")",
				"nHandleAlertMessage(\"hello\", \"7\", [\"a\", \"b\"])", "nRegistrationSuccessful(\"LONGCODE\")",
				"nUpdatedRanking(1, 2, [])" };
		for (String call : expected) {
			long end = System.currentTimeMillis() + 5000;
			while (NativeLog.find(call) == null && System.currentTimeMillis() < end)
				Thread.sleep(20);
			assertEquals("native " + call, NativeLog.find(call));
		}
	}
}
