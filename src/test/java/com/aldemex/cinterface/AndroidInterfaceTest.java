/*
 * Exercises the Java side of the native interface under Robolectric: reading files and assets, the
 * soft-keyboard field and what it reports to native, frame pacing set by setFPS, and ads, time,
 * locale and event tracking stored in the events database. Each test starts the game host and
 * clears the native log, so NativeLog.lines and find see only that test's calls.
 */
package com.aldemex.cinterface;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.RelativeLayout;

import com.aldemex.NativeLog;
import com.aldemex.gameengine.GameEngine;
import com.aldemex.gameengine.GameHost;
import com.aldemex.gameengine.gui.GUIKeyboard;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AndroidInterfaceTest {

	@Before
	public void start() {
		GameHost.start();
		NativeLog.clear();
	}

	@Test
	public void fileContentsFromAssetsAndAbsolutePaths() throws Exception {
		File f = File.createTempFile("level", ".txt");
		// The text mixes a negative number, a number glued to a letter and a non-ASCII letter.
		// getContentIntText keeps only 3, -12 and 7.
		byte[] text = "3, -12 x7\nñ".getBytes(UTF_8);
		Files.write(f.toPath(), text);

		assertArrayEquals(text, AndroidInterface.getContentTextFile(f.getPath(), 1));
		assertArrayEquals(new int[] {3, -12, 7}, AndroidInterface.getContentIntText(f.getPath(), 1));
		// A relative name is read from the app's assets and compared with the asset file in the
		// source tree.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/splash_vertical.jpg")),
				AndroidInterface.getContentBinaryFile("splash_vertical.jpg", 1));
		// A missing asset and a missing absolute path both give null rather than an exception.
		assertNull(AndroidInterface.getContentBinaryFile("missing.bin", 1));
		assertNull(AndroidInterface.getContentBinaryFile(f.getPath() + ".missing", 1));

		assertEquals("3, -12 x7\nñ", GameEngine.readString(GameEngine.sharedEngine().openResource(f.getPath())));
		// readString(null) gives the empty string, not an exception.
		assertEquals("", GameEngine.readString(null));
		assertArrayEquals(text, GameEngine.readFile(f.getPath()));
		assertNull(GameEngine.readFile(f.getPath() + ".missing"));
		assertEquals("AguilaRoja", GameEngine.getString("app_name"));
		// An unknown resource name comes back as the name itself, for both getString and
		// getQuantityString.
		assertEquals("no_such_text", GameEngine.getString("no_such_text"));
		assertEquals("no_such_plural", GameEngine.getQuantityString("no_such_plural", 2));
	}

	@Test
	public void keyboardSendsTextChangesAndDoneAndHides() {
		GUIKeyboard kb = GUIKeyboard.sharedKeyboard();
		// The field is the last child added to the engine's layout, and it starts with the text
		// "Bo".
		AndroidInterface.showKeyboard("Bo", 10);
		RelativeLayout layout = GameEngine.sharedEngine().getLayout();
		View field = layout.getChildAt(layout.getChildCount() - 1);
		assertTrue(kb.isVisible());
		assertEquals(View.VISIBLE, field.getVisibility());
		assertTrue(field.hasFocus());

		InputConnection ic = field.onCreateInputConnection(new EditorInfo());
		ic.commitText("B", 1); // a capital B is text
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Each change reports the whole text. Committing B gives "BoB", key A gives "BoBa", delete
		// goes back to "BoB", and Enter reports "BoB" with a first number of 3 instead of 2.
		assertEquals(Arrays.asList("native keyboardEvent(2, 5, \"BoB\")", "native keyboardEvent(2, 5, \"BoBa\")",
				"native keyboardEvent(2, 5, \"BoB\")", "native keyboardEvent(3, 5, \"BoB\")"), NativeLog.lines());
		// Enter also hides the keyboard and its field.
		assertFalse(kb.isVisible());
		assertEquals(View.GONE, field.getVisibility());

		// the IME's own Enter, then a touch on the engine
		AndroidInterface.showKeyboard("x", 5);
		// The Enter release is caught before the IME gets it, and it still completes input with a
		// first number of 3.
		field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("native keyboardEvent(3, 5, \"x\")", NativeLog.find("keyboardEvent(3, 5, \"x"));
		AndroidInterface.showKeyboard("y", 5);
		assertEquals(View.VISIBLE, field.getVisibility());
		// A touch on the engine also hides the keyboard and its field.
		GameHost.touch(MotionEvent.ACTION_DOWN, 10, 10);
		assertFalse(kb.isVisible());
		assertEquals(View.GONE, field.getVisibility());

		// an empty commit changes nothing; a delete with no delegate only edits the text
		NativeLog.clear();
		ic.commitText("", 1);
		// The unchanged text "y" is still reported once.
		assertEquals(Arrays.asList("native keyboardEvent(2, 5, \"y\")"), NativeLog.lines());
		kb.setDelegate(null);
		ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		// The deletion still takes effect, leaving "y" as the empty string.
		assertEquals("", kb.getTextValue());

		// a numeric keyboard asks the IME for numbers
		EditorInfo info = new EditorInfo();
		// The type is read when the input connection is created, so info is filled by
		// onCreateInputConnection. It is reset before the assertion so later tests start with the
		// default.
		kb.setKeyboardType(GUIKeyboard.TypeNumeric);
		field.onCreateInputConnection(info);
		kb.setKeyboardType(GUIKeyboard.TypeDefault);
		assertEquals(InputType.TYPE_CLASS_NUMBER, info.inputType);
	}

	@Test
	public void framePacingFollowsSetFPS() throws Exception {
		GameEngine engine = GameEngine.sharedEngine();
		try {
			// 10 fps gives each frame a 100 ms budget.
			AndroidInterface.setFPS(10);
			assertEquals(10f, engine.getFPS(), 0f);
			// This frame is not timed; the three measured frames after it should take at least 3 ×
			// 100 = 300 ms, and 280 allows 20 ms of slack.
			GameHost.frames(1);
			long t = System.nanoTime();
			GameHost.frames(3);
			assertTrue((System.nanoTime() - t) / 1000000 >= 280);
			// a frame that comes later than its 100 ms does not wait
			Thread.sleep(150);
			t = System.nanoTime();
			GameHost.frames(1);
			// Under 90 ms shows the late frame added no 100 ms wait.
			assertTrue((System.nanoTime() - t) / 1000000 < 90);
		} finally {
			// Restoring 30 fps in finally keeps a failing assertion from leaving 10 fps to later
			// tests.
			AndroidInterface.setFPS(30);
		}
	}

	@Test
	@Config(qualifiers = "es")
	public void adsTimeLocaleAssetsAndTracking() throws Exception {
		// With checkAds(1) the interstitial shows on the first call.
		AndroidInterface.checkAds(1);
		assertNotNull(NativeLog.find("showInterstitialEventInterface"));
		// getAbsoluteTime is in milliseconds and must be within 1 s of the wall clock.
		assertEquals(System.currentTimeMillis(), AndroidInterface.getAbsoluteTime(), 1000);
		assertEquals("es", AndroidInterface.getCurrentLocaleLanguage());
		AndroidInterface.getAssetsManager().open("splash_vertical.jpg").close();

		AndroidInterface.trackActionJavaInterface("level_won");
		AndroidInterface.setMenuRefJavaInterface(); // no game under way: nothing
		AndroidInterface.setGameRefJavaInterface();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		// The game starts, then 5 s pass on the shadow clock, then the menu is set twice. Only one
		// TIME_SPENT event of 5000 ms is expected, so the repeated call adds nothing.
		AndroidInterface.setMenuRefJavaInterface();
		AndroidInterface.setMenuRefJavaInterface();

		// The events are read directly from the database file, filtered to the two types this test
		// produced and ordered by id.
		String db = RuntimeEnvironment.getApplication().getDatabasePath("wappier.db").getPath();
		List<String> events = new ArrayList<>();
		try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = d.rawQuery("SELECT type, action FROM events WHERE type IN (?, ?) ORDER BY id",
						new String[] {"INAPP_ACTION", "TIME_SPENT"})) {
			while (c.moveToNext())
				events.add(c.getString(0) + " " + c.getString(1));
		}
		assertEquals(Arrays.asList("INAPP_ACTION level_won", "TIME_SPENT 5000"), events);
	}
}
