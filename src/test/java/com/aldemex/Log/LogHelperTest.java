/*
 * Uses Robolectric's captured log to check that LogHelper writes info, debug and error through
 * android.util.Log under its current tag, and that setTag affects only later calls.
 */
package com.aldemex.Log;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogHelperTest {

	@Test
	public void writesThroughAndroidLogWithItsTag() {
		LogHelper.logi("one");
		LogHelper.setTag("GAME");
		LogHelper.logd("two");
		LogHelper.loge("three");
		// The first message is expected under CWLH, so that is the tag in force before any setTag.
		// Setting it back keeps later tests in the same JVM from inheriting GAME.
		LogHelper.setTag("CWLH");

		List<ShadowLog.LogItem> cw = ShadowLog.getLogsForTag("CWLH");
		assertEquals(1, cw.size());
		assertEquals(Log.INFO, cw.get(0).type);
		assertEquals("one", cw.get(0).msg);
		List<ShadowLog.LogItem> game = ShadowLog.getLogsForTag("GAME");
		assertEquals(2, game.size());
		assertEquals(Log.DEBUG, game.get(0).type);
		assertEquals("two", game.get(0).msg);
		assertEquals(Log.ERROR, game.get(1).type);
		assertEquals("three", game.get(1).msg);
	}
}
