/*
 * Exercises the Wappier SDK's event store and flushing against a local EventsServer. startSession
 * and the game's tracking calls insert rows into the events table of the flush layer's database,
 * which rows() reads back in id order, and the flush layer posts them as JSON batches to the URL
 * start() sets. Sending waits for a referrer, which installReferrer delivers through
 * WappierReceiver, or for an install time more than five minutes old; awaitFlushed then polls
 * until the table is empty.
 */
package sdk.wappier.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.aldemex.cinterface.AndroidInterface;
import com.aldemex.gameengine.GameActivity;
import com.aldemex.gameengine.GameHost;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import sdk.wappier.com.receivers.WappierReceiver;
import standin.EventsServer;

@RunWith(RobolectricTestRunner.class)
public class WappierTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Wappier wappier = Wappier.getInstance();
	private EventsServer events;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free port; tearDown stops the server after each test.
		events = new EventsServer(0);
	}

	@After
	public void tearDown() {
		events.stop();
	}

	// As GameActivity starts it, with the events URL pointed at the stand-in.
	private void start() {
		wappier.startSession(app);
		Wappier.mFlushLayer.url = "http://127.0.0.1:" + events.port() + "/sdk/events";
	}

	private List<String> rows(String select) {
		List<String> rows = new ArrayList<>();
		Cursor c = Wappier.mFlushLayer.dbHelper.getReadableDatabase()
				.rawQuery("SELECT " + select + " ORDER BY id", null);
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder(c.getString(0));
			for (int i = 1; i < c.getColumnCount(); i++)
				row.append(' ').append(c.getString(i));
			rows.add(row.toString());
		}
		c.close();
		return rows;
	}

	private void installReferrer() {
		// The batches later carry utm_campaign as referrer and utm_content as dt.
		new WappierReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=play&utm_campaign=spring&utm_content=1700000000"));
	}

	private void awaitFlushed() throws InterruptedException {
		// Up to 100 polls 100 ms apart, about 10 s; the assert then shows any rows still stored.
		for (int i = 0; i < 100 && !rows("type FROM events").isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(new ArrayList<String>(), rows("type FROM events"));
	}

	@Test
	public void gameStartStoresFirstRunOnceAndOpenEachTime() {
		GameHost.start();
		// The game start runs a session, storing FIRST_RUN and OPEN; a second session adds only
		// OPEN.
		assertEquals(List.of("FIRST_RUN", "OPEN"), rows("type FROM events"));
		start();
		assertEquals(List.of("FIRST_RUN", "OPEN", "OPEN"), rows("type FROM events"));
	}

	@Test
	public void startSessionWithoutMetaDataStillStoresItsEvents() throws Exception {
		// Clearing the package's meta-data shows the session does not need it to store events.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
		wappier.startSession(app);
		assertEquals(List.of("FIRST_RUN", "OPEN"), rows("type FROM events"));
	}

	@Test
	public void trackActionAndPurchaseOfTheGameStoreTheirEvents() {
		GameHost.start();
		AndroidInterface.trackActionJavaInterface("level_1");
		// An empty action stores nothing.
		AndroidInterface.trackActionJavaInterface("");
		GameActivity.instance.wappierInterface.trackPurchase(199, "EUR", "GPA.1234");
		// Only the first purchase is stored: currency ABC, zero and negative revenue add no row;
		// revenue comes in cents, so 199 is stored as 1.99.
		GameActivity.instance.wappierInterface.trackPurchase(199, "ABC", "GPA.1235");
		GameActivity.instance.wappierInterface.trackPurchase(0, "EUR", "GPA.1236");
		GameActivity.instance.wappierInterface.trackPurchase(-199, "EUR", "GPA.1237");
		// id > 2 skips the FIRST_RUN and OPEN rows of the game start.
		assertEquals(List.of("INAPP_ACTION level_1 null null null", "PURCHASE null 1.99 EUR GPA.1234"),
				rows("type, action, revenue, currency_code, receipt_id FROM events WHERE id > 2"));
	}

	@Test
	public void onPauseStoresTimeSpentPast15Seconds() {
		start();
		// 10 s stay below 15 s, so this pause stores nothing, yet the time counts: after 8 s more
		// the next pause stores TIME_SPENT 18000.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		wappier.onPause();
		assertEquals(List.of("FIRST_RUN", "OPEN"), rows("type FROM events"));
		wappier.onResume();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(8));
		wappier.onPause();
		assertEquals(List.of("FIRST_RUN null", "OPEN null", "TIME_SPENT 18000"), rows("type, action FROM events"));
	}

	@Test
	public void onPauseFlushesStoredEventsInBatchesOnceTheReferrerIsSet() throws Exception {
		start();
		// FIRST_RUN, OPEN and 58 actions make 60 events.
		for (int i = 0; i < 58; i++)
			wappier.trackAction("a" + i);
		wappier.onPause();
		Thread.sleep(500);
		// Without a referrer, pausing sends nothing.
		assertTrue(events.batches.isEmpty());
		installReferrer();
		wappier.onPause();
		awaitFlushed();
		// 60 events go in two batches: FIRST_RUN, OPEN and a0 to a47 are 50, then a48 to a57 are
		// 10.
		assertEquals(2, events.batches.size());
		String first = events.batches.get(0), second = events.batches.get(1);
		assertTrue(first.contains("\"t\":\"FIRST_RUN\"") && first.contains("\"dt\":\"1700000000\""));
		assertTrue(first.contains("\"referrer\":\"spring\"") && first.contains("\"ac\":\"a47\""));
		assertTrue(second.contains("\"ac\":\"a48\"") && second.contains("\"ac\":\"a57\""));
	}

	@Test
	public void aReplyThatDeletesNoEventEndsTheFlush() throws Exception {
		// the first reply has an empty body, the next ones an empty array
		List<String> replies = new CopyOnWriteArrayList<>(List.of("", "[]", "[]"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] reply = replies.remove(0).getBytes();
			// Length -1 tells HttpServer no body follows, as for the empty reply.
			ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		try {
			start();
			installReferrer();
			Wappier.mFlushLayer.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sdk/events";
			CountDownLatch flushed = new CountDownLatch(2);
			// Two flushes started back to back, each counting down when it ends.
			Wappier.mFlushLayer.flush(flushed::countDown);
			Wappier.mFlushLayer.flush(flushed::countDown);
			assertTrue(flushed.await(10, TimeUnit.SECONDS));
			// Two replies were taken and both rows remain, so each flush ended after one reply
			// that deleted nothing.
			assertEquals(1, replies.size());
			assertEquals(List.of("FIRST_RUN", "OPEN"), rows("type FROM events"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void withoutReferrerEventsAreSentAsThirdPartyStoreAfterFiveMinutes() throws Exception {
		// The install time is set six minutes back before the session starts, past the five-minute
		// wait.
		app.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE).edit()
				.putLong("install_ts", System.currentTimeMillis() - 6 * 60 * 1000).commit();
		start();
		wappier.onPause();
		awaitFlushed();
		assertEquals(1, events.batches.size());
		// Without a referrer the batch is labelled thirdPartyStore.
		assertTrue(events.batches.get(0).contains("\"referrer\":\"thirdPartyStore\""));
	}
}
