/*
 * Drives StoreHelper's native-facing store calls against the billing helper and a local HTTP
 * GameServer. setUp starts the server on a free port over a temp folder, drops the StoreHelper
 * singleton, starts the game, and points ConnectivityFacade at the server, so a fresh setup has
 * already reported its result when a test begins. Outcomes are read as native calls in NativeLog.
 * pay() flips the billing helper's paid flag, since launchPurchaseFlow refuses every purchase
 * while it is false; purchases and consumes then answer on the calling thread, while inventory
 * results and server posts are polled.
 */
package com.aldemex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.aldemex.NativeLog;
import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.gameengine.GameActivity;
import com.aldemex.gameengine.GameHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sdk.wappier.com.Wappier;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class StoreHelperTest {

	static final String SATUR = "com.aldemex.aguilaroja.satur";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		NativeLog.clear();
		// Port 0 picks a free port, read back from the server address for the endpoint.
		server = GameServer.start(0, folder.getRoot());
		StoreHelper.destroySingleton(); // as onDestroy does: activities of earlier tests stay alive
		GameHost.start();
		ConnectivityFacade.getInstance().updateServerEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/server");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** The named native call (the GL thread makes some), once it came, or null after 5 s. */
	private static String await(String call) throws InterruptedException {
		for (int i = 0; i < 250 && NativeLog.find(call) == null; i++)
			Thread.sleep(20);
		return NativeLog.find(call);
	}

	/** The test's switch: the billing stand-in's purchases are paid from now on. */
	private static void pay() {
		StoreHelper.getSingleton().helper.paid = true;
	}

	@Test
	public void initializesQueriesPricesAndRefusesUnpaidPurchase() throws Exception {
		// Setup answers at once, so the line is there as soon as setUp ends.
		assertEquals("native onInitializationFinished(true, 0, \"Setup successful.\")", NativeLog.find("onInitializationFinished"));

		// The billing helper keeps details only for SKUs its catalogue holds, keyed by SKU, so the
		// repeated SATUR and the names without an entry add nothing and one item comes back.
		StoreHelper.queryInventory(1, new String[] { SATUR, "com.aldemex.aguilaroja.margarita", SATUR, "" });
		assertEquals("native onQueryInventoryFinished(1, true, \"Inventory refresh successful.\", [\"" + SATUR
				+ "\", \"inapp\", \"1.79\", \"Saturnino\", \"Juega con Saturnino\"], 1)", await("onQueryInventoryFinished"));
		// The currency of the queried prices is passed to native code as well.
		assertEquals("native setCurrencyCode(\"EUR\")", NativeLog.find("setCurrencyCode"));

		// While paid is false the flow answers with its error and a null purchase; with the true
		// flag the consume callback then gets that same failure.
		StoreHelper.purchaseItem(2, SATUR, 7, "extra", true);
		assertEquals("native onPurchaseFinished(2, false, \"Purchase not paid: " + SATUR + "\", true, \"" + SATUR
				+ "\", 7, \"extra\", null)", NativeLog.find("onPurchaseFinished"));
		assertEquals("native onConsumeFinished(2, false, \"Purchase not paid: " + SATUR + "\", \"" + SATUR + "\", null)",
				NativeLog.find("onConsumeFinished"));
	}

	@Test
	public void paidPurchaseIsConsumedAndNotifiedToServerAndWappier() throws Exception {
		StoreHelper.queryInventory(1, new String[] { SATUR });
		await("onQueryInventoryFinished");
		ConnectivityFacade.getInstance().setCurrencyCode("EUR"); // as the native game does with the code it got
		pay();

		// Paid now, the purchase is stored as owned and consumed within this call, so the consume
		// line is read with find.
		StoreHelper.purchaseItem(2, SATUR, 7, "extra", true);

		String consumed = NativeLog.find("onConsumeFinished");
		assertTrue(consumed, consumed.startsWith("native onConsumeFinished(2, true, \"Successful consume of sku " + SATUR + "\", \""
				+ SATUR + "\", [\"inapp\", \""));
		// The billing helper builds orderId from a hex hash of the SKU, a dot and the purchase
		// time in ms, so the group captures the time, used below as transaction id; an order
		// "1a2b.1700000000123" gives "1700000000123".
		Matcher order = Pattern.compile("\\[\"inapp\", \"[^\"]*\\.(\\d+)\"").matcher(consumed);
		assertTrue(order.find());
		String txnId = order.group(1);
		// The server record should end with 1, that id, 179 for the 1.79 price, and the SKU.
		String pun = "|1|" + txnId + "|179|" + SATUR;
		// The post reaches the server after purchaseItem returns, so GameServer.received is polled
		// for up to 5 s.
		for (int i = 0; i < 250 && !String.valueOf(GameServer.received).contains(pun); i++)
			Thread.sleep(20);
		// Copied so the check reads one snapshot of the list.
		List<String> received = new ArrayList<String>(GameServer.received);
		assertTrue(received.toString(), received.stream().anyMatch(item -> item.startsWith("PUN|") && item.endsWith(pun)));
		// The same purchase is stored as a Wappier PURCHASE event with price, the currency set
		// above and the transaction id as receipt.
		Cursor c = Wappier.mFlushLayer.dbHelper.getReadableDatabase()
				.rawQuery("SELECT revenue, currency_code, receipt_id FROM events WHERE type = 'PURCHASE'", null);
		assertTrue(c.moveToFirst());
		assertEquals("1.79 EUR " + txnId, c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
		c.close();
	}

	@Test
	public void beginTestRunsItsSeriesToTheEnd() throws Exception {
		pay();
		StoreHelper.purchaseItem(9, "com.aldemex.aguilaroja.coin_set_1", 9, "", false); // owned, to be consumed by the series
		// Cleared so only the series' own callbacks are searched.
		NativeLog.clear();

		StoreTest.beginTest(GameActivity.instance);
		// Half a second of main-looper time lets the series' posted steps run before its last step
		// is awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotNull(await("onQueryInventoryFinished(7, true"));
		// Joined into one text so each expected call is found as a substring wherever it stands.
		String series = String.join("\n", NativeLog.lines());
		// The first number of each call is the series' request id, from the consume of the coin
		// set bought above to the two final inventory queries.
		for (String call : new String[] { "onConsumeFinished(1, true, \"Successful consume of sku com.aldemex.aguilaroja.coin_set_1\"",
				"onPurchaseFinished(2, true, \"Success\", true, \"com.aldemex.aguilaroja.caliz_set_1\"",
				"onConsumeFinished(2, true", "onPurchaseFinished(3, true", "onPurchaseFinished(4, true",
				"onConsumeFinished(5, true, \"Successful consume of sku com.aldemex.aguilaroja.unlock\"",
				"onQueryInventoryFinished(6, true, \"Inventory refresh successful.\", [\"" + SATUR + "\"",
				"onQueryInventoryFinished(7, true, \"Inventory refresh successful.\", [\"com.aldemex.aguilaroja.coin_set_2\"" })
			assertTrue(call, series.contains("native " + call));
	}
}
