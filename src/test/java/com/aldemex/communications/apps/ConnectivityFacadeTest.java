/*
 * Tests the connectivity facade against a local HTTP game server whose replies come from files
 * written into a per-test temporary folder: alerts.txt, items.txt, codes.txt and files/0/....
 * restart drops the singleton, so each test, and each simulated app restart, builds a fresh facade
 * over the state already stored. await polls conditions that background work sets, and serverGot
 * searches what the server received. Covered are registration, file and text sync, event upload
 * and encoding, alerts, ranking, credit, items, codes, gifts, cloud saves, purchases, friend
 * mapping and the hooks into native code.
 */
package com.aldemex.communications.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.aldemex.communications.apps.ranking.RankingData;
import com.aldemex.communications.facebook.FacebookFriend;
import com.aldemex.communications.protocol.AlertData;
import com.aldemex.communications.protocol.ProtocolConstants;
import com.aldemex.communications.storage.EventBuilder;
import com.aldemex.communications.storage.SynchronizationObserver;

import com.sun.net.httpserver.HttpServer;

import android.app.Notification;
import android.app.NotificationManager;

import com.aldemex.NativeLog;
import com.aldemex.gameengine.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityFacadeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	HttpServer server;
	String endpoint;
	ConnectivityFacade facade;
	List<String> seen = new CopyOnWriteArrayList<String>();

	@Before
	public void start() throws Exception {
		// Port 0 takes any free port; the endpoint uses the bound port and the /server path.
		server = GameServer.start(0, tmp.getRoot());
		endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/server";
		// received is static, so entries from earlier tests are cleared before the first facade
		// connects.
		GameServer.received.clear();
		facade = restart();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	ConnectivityFacade restart() {
		// Nulling the shared instance makes getInstance build a new facade, which must read back
		// what earlier instances saved; the tests use this to simulate an app restart.
		ConnectivityFacade._pzfSharedInstance = null;
		return ConnectivityFacade.getInstance(RuntimeEnvironment.getApplication(), endpoint, "AguilaRoja", 0);
	}

	/**
	 * Writes a file under the server's root folder, creating parent folders, to set what the
	 * server will serve.
	 */
	void data(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 10 s, then asserts, so a timeout fails the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(done.getAsBoolean());
	}

	boolean serverGot(String regex) {
		// The stream runs under the list's lock because server threads may add to it at the same
		// time.
		synchronized (GameServer.received) {
			return GameServer.received.stream().anyMatch(s -> s.matches(regex));
		}
	}

	String register() throws Exception {
		// The observer is called off the test thread, so seen is a CopyOnWriteArrayList. The first
		// reported code is awaited, then removed and returned, which leaves seen empty for later
		// use.
		facade._registrationObserver = seen::add;
		facade.checkRegistration();
		await(() -> !seen.isEmpty());
		return seen.remove(0);
	}

	@Test
	public void registrationGivesTheObserverTheNewLongCode() throws Exception {
		String device = facade.getLongCode();
		String code = register();
		// Before registration the long code is the device's own; after it, the code the observer
		// got replaces it and differs from it.
		assertEquals(facade.getLongCode(), code);
		assertNotEquals(device, code);
		// The server here assigns short code 1001.
		assertEquals("1001", facade.getShortCode());
		assertTrue(facade.hasBeenValidated());
	}

	@Test
	public void syncedFilesLandUnpackedAndStringsJsonChangesGetMessage() throws Exception {
		// strings.json holds per-language text; under the default English locale, getMessage
		// returns the en entry.
		data("files/0/strings.json", "[{\"name\":\"HELLO\",\"strings\":{\"en\":\"Hello\",\"es\":\"Hola\"}}]");
		File gz = new File(tmp.getRoot(), "files/0/maps/m1.bin.gz");
		gz.getParentFile().mkdirs();
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write("map one".getBytes(StandardCharsets.UTF_8));
		}
		facade.synchronizeData();
		await(() -> "Hello".equals(facade.getMessage("HELLO")));
		// The gzipped map must arrive unpacked as maps/m1.bin, without its .gz suffix.
		await(() -> "map one".equals(facade.getContext().getFileUtils().getStringFileContentsUTF8("maps/m1.bin")));

		// Changing strings.json and syncing again must replace the message, so sync picks up
		// changed files as well as new ones.
		data("files/0/strings.json", "[{\"name\":\"HELLO\",\"strings\":{\"en\":\"Hi there\"}}]");
		facade.synchronizeData();
		await(() -> "Hi there".equals(facade.getMessage("HELLO")));
	}

	@Test
	public void filesNewInTheResourceMapCountInTheDownloadSummary() throws Exception {
		List<String> summaries = new CopyOnWriteArrayList<String>();
		// Only the download summary is recorded; the other callbacks are left empty.
		facade._synchronizationObserver = new SynchronizationObserver() {
			public void syncronizationError(char connType) {}
			public void fileNotExist(String filename) {}
			public void upTodateSignal(String filename) {}
			public void updatedFileSignal(String filename) {}
			public void endOfSyncronization(int repetitions) {}
			public void endOfSyncronizationDownload(int repetitions, int localUpdate, int errorsInDownload) {
				summaries.add(repetitions + " " + localUpdate + " " + errorsInDownload);
			}
		};
		facade.synchronizeData();
		// The first sync's summary is awaited so that the second one is counted on its own.
		await(() -> summaries.size() == 1);
		data("files/0/news.txt", "fresh");
		facade.synchronizeData();
		await(() -> summaries.size() == 2);
		// With news.txt added between syncs, the summary is "2 1 0": repetitions 2, one local
		// update for the new file, no download errors.
		assertEquals("2 1 0", summaries.get(1));
	}

	@Test
	public void eventsAreUploadedAndDeletedOnAuf() throws Exception {
		facade.getEventBuilder().simpleEvent(EventBuilder._EV_START_GAME);
		facade.sendEvents();
		// An empty list of bucket files shows the events were uploaded and then deleted locally.
		await(() -> facade.getStorageBucket().getBucketFiles().isEmpty());
	}

	@Test
	public void eventsKeepTheirCodeAndPriceCents() throws Exception {
		EventBuilder events = facade.getEventBuilder();
		events.shareZCode(3);
		events.purchaseAsset(1, 2, 1, 1.5f, 4);
		events.purchaseAssetOnPopup(1, 2, 1, 0.99f, 4, 6);
		// flush writes the buffered events to the bucket file, which is gzip-compressed.
		events.flush();
		String path = facade.getContext().getFileUtils().getFolderPath("_wbdb/" + facade.getStorageBucket().getBucketName());
		byte[] bytes = new GZIPInputStream(new FileInputStream(path)).readAllBytes();
		// records: zcode (3 bytes), purchase (8), popup purchase (9); the price is the 6th byte
		assertEquals(EventBuilder._EV_USE_ZCODE_AMOUNT, bytes[0]);
		// Prices are stored as cents in one byte: 1.5 becomes 150 and 0.99 becomes 99. The & 0xFF
		// reads 150 back as unsigned, since as a signed byte it is -106.
		assertEquals(150, bytes[3 + 5] & 0xFF);
		assertEquals(99, bytes[11 + 5] & 0xFF);
	}

	@Test
	public void pushedAlertsPastTheLimitDropTheOldestAndAreSaved() {
		// Twenty-one alerts are pushed against a limit of 20. After the restart, 20 remain and
		// News 1 is gone, so News 2 is at the head, which also shows the queue was saved.
		for (int i = 1; i <= 21; i++)
			facade.pushAlert("1", "News " + i, null);
		facade = restart();
		assertEquals(20, facade.getPendingAlerts());
		assertEquals("News 2", facade._alertBucket.peek().message);
	}

	@Test
	public void alertReachesObserverAndPendingQueueAndSurvivesRestart() throws Exception {
		// The facade registers before alerts are fetched.
		register();
		// Fields are separated by |; the message and the URL are checked below.
		data("alerts.txt", "1|Double gold weekend|http://news|2|3600\n");
		facade._alertObserver = (type, message, payload) -> seen.add(type + " " + message);
		facade.connectForPendingMessages();
		// the observer is told before the alert is stored and saved under the queue's lock
		await(() -> { synchronized (facade._alertBucket) { return facade.getPendingAlerts() == 1; } });
		assertEquals("1 Double gold weekend", seen.get(0));

		facade = restart();
		assertEquals(1, facade.getPendingAlerts());
		// Taking the alert removes it from the queue, so the count drops to 0.
		AlertData alert = facade.getNextAlertInContext(2, 1);
		assertEquals("http://news", alert.getURL());
		assertEquals(0, facade.getPendingAlerts());
	}

	@Test
	public void rankingFromReportedScoresReachesObserver() throws Exception {
		String code = register();
		// Reports a score of 120 for ranking 3 with an alias that contains an ampersand.
		facade.sendGameStatus(new String[] { "score_3", "fb_alias" }, new String[] { "120", "Ann & Bo" });
		List<RankingData> ranking = new CopyOnWriteArrayList<RankingData>();
		facade._dataRankingObserver = (id, type, entries) -> ranking.addAll(entries);
		await(() -> {
			// The refresh is inside the polling condition because it may run before the server has
			// stored the score.
			facade.refreshRankingData(3, null, false, true);
			return !ranking.isEmpty();
		});
		// The entry joins code, score and alias with #, and the & in the alias survives the round
		// trip.
		assertEquals(code + "#120#Ann & Bo", ranking.get(0).serializeData());
	}

	@Test
	public void creditIsKeptAndRestoredByTheServer() {
		// In synchronous mode each call completes before returning: 25 is sent, cleared locally to
		// 0, and restored to 25 by the server's reply.
		facade.setProtocolConnectionSynchronous();
		facade.setCredit(25);
		facade.synchronizeCredit();
		facade.setCredit(0);
		facade.updateRemoteCredit();
		assertEquals(25, facade.getCredit());
	}

	@Test
	public void creditReplyWithAnEmptyConfigurationSetsTheCredit() throws Exception {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put(ProtocolConstants.__HEADER_LAYER, "S");
		// A reply is fed in directly with the layer header S; "ASD|1|7|" ends in an empty field
		// and must still set the credit to 7.
		facade.getConnectionManager().processResponse("ASD|1|7|", "", new byte[0], headers);
		assertEquals(7, facade.getCredit());
	}

	@Test
	public void gameStatusWithNoConfigurationStoredSendsNone() {
		facade.setProtocolConnectionSynchronous();
		// With no configuration stored and an empty status, the configuration must still be empty
		// after the credit update.
		facade.sendGameStatus(new String[0], new String[0]);
		facade.updateRemoteCredit();
		assertEquals(0, facade.getConfiguration().length);
	}

	@Test
	public void itemsGrantedByTheServerReachInventoryAndObserver() throws Exception {
		// items.txt grants 3 grails. Registration triggers the grant, which must reach the
		// observer marked "server" and also show in the inventory.
		data("items.txt", "grails 3\n");
		List<String> updates = new CopyOnWriteArrayList<String>();
		facade._assetMessageObserver = (item, delta, source) -> updates.add(item + " " + delta + " " + source);
		register();
		await(() -> updates.contains("grails 3 server"));
		assertEquals(3, facade.getInventoryItemAmount("grails"));
	}

	@Test
	public void knownCodeActivatesOnceAndAddsItsReward() throws Exception {
		// codes.txt makes WELCOME10 worth 10. The unknown code leaves the credit at 0 and the flag
		// false; the known code sets both.
		data("codes.txt", "WELCOME10 10\n");
		facade.activateCode("NOPE");
		assertFalse(facade.hasActivatedCode());
		assertEquals(0, facade.getCredit());
		facade.activateCode("WELCOME10");
		assertTrue(facade.hasActivatedCode());
		assertEquals(10, facade.getCredit());
	}

	@Test
	public void giftIsAnnouncedDownloadedAndDeleted() throws Exception {
		register();
		facade.getNotificationManager().addObserverByType("asset", (type, sub, sender, payload) -> seen.add(sub + " " + payload));
		// The gift goes to this player's own short code, and the sending is acknowledged by an
		// asset notification with sub "ack" and payload 1.
		facade.sendAssetMessage(facade.getShortCode(), "4", "sword");
		await(() -> seen.contains("ack 1"));
		facade.connectForPendingMessages();
		// Fetching pending messages must list that one gift; downloading it by its URL delivers
		// the sword.
		await(() -> facade.getPendingMessageAssets() == 1);
		AlertData gift = facade.getNextMessageAsset();
		facade.downloadAssetMessage(gift.getURL());
		await(() -> seen.contains("received sword"));
		// The server has recorded the download, so fetching message 1 again synchronously gives
		// null.
		await(() -> serverGot("ASTD\\|\\d+\\|1"));
		assertNull(facade.downloadAssetMessageSynchronous("1"));
		facade.sendAssetMessage(facade.getShortCode(), "4", "shield");
		await(() -> seen.contains("ack 2"));
		// The synchronous download of the second gift returns its id and has already delivered the
		// shield when it returns.
		assertEquals("2", facade.downloadAssetMessageSynchronous("2"));
		assertTrue(seen.contains("received shield"));
	}

	@Test
	public void cloudSaveComesBackToTheDataObserver() throws Exception {
		String code = register();
		facade._dataSynchronizatonObserver = seen::add;
		facade.uploadSerializedGameData(code, "level=4|gold=9", true);
		// The download is repeated inside the condition because the upload runs in the background
		// and may not have landed when the first download asks for it.
		await(() -> {
			facade.downloadSerializedGameData(code, true);
			return seen.contains("level=4|gold=9");
		});
	}

	@Test
	public void purchaseAndInstallationInformationReachTheServer() throws Exception {
		String code = register();
		facade.notifyPurchaseNotification(1, "txn-9", 499, "tier2");
		// The purchase reaches the server with its fields in order, separated by |.
		await(() -> serverGot("PUN\\|\\d+\\|1\\|txn-9\\|499\\|tier2"));
		// For "ccode" the server returns the country code held in the facade's context.
		assertEquals(Arrays.asList(facade.getContext().countryCode), facade.getInstallationInformation(code, "ccode"));
	}

	@Test
	public void facebookMappingMakesFriendKnownToTheServer() throws Exception {
		String code = register();
		facade.setProtocolConnectionSynchronous();
		facade.setFacebookUser("fb42");
		facade.synchronizeFacebookMapping();
		// The mapped friend fb42 comes first in the parsed list although it is second in the JSON,
		// and carries this player's code; the unmapped friend has none.
		ArrayList<FacebookFriend> friends = facade.parseFriendList(
				"{\"data\":[{\"id\":\"fb7\",\"name\":\"Stranger\"},{\"id\":\"fb42\",\"name\":\"Me\"}]}");
		assertEquals("fb42", friends.get(0).id);
		assertEquals(code, friends.get(0).internalId);
		assertNull(friends.get(1).internalId);
	}

	@Test
	public void friendsWithTheApplicationSortAfterTheOthersAndEqualAmongThemselves() {
		FacebookFriend stranger = new FacebookFriend(), player = new FacebookFriend(), other = new FacebookFriend();
		player.internalId = "1001";
		other.internalId = "1002";
		// Only whether internalId is set counts: two friends with different ids compare equal, and
		// one with an id is greater than one without.
		assertEquals(0, player.compareTo(other));
		assertEquals(1, player.compareTo(stranger));
		assertEquals(-1, stranger.compareTo(player));
	}

	@Test
	public void inTheAppRegistrationAndRankingReachNativeAndTheContextShowsNotificationsAndInfoBoxes() throws Exception {
		NativeLog.clear();
		GameHost.start();
		// This test uses the facade that the game host sets up rather than one from restart, and
		// points it at the test server, so results are checked in the native log.
		facade = ConnectivityFacade.getInstance();
		facade.updateServerEndpoint(endpoint);
		facade.checkRegistration();
		await(() -> NativeLog.find("nRegistrationSuccessful(\"" + facade.getLongCode() + "\")") != null);
		facade.sendGameStatus(new String[] { "score_1" }, new String[] { "75" });
		await(() -> {
			facade.refreshRankingData(1, null, false, true);
			// The refresh is repeated until the native side gets ranking 1 with a single entry
			// that holds the long code and the score 75.
			return NativeLog.find("nUpdatedRanking(1, 0, [\"" + facade.getLongCode() + "#75#1001\"])") != null;
		});

		facade.registerLocalNotificationMessage("Come back", 30, 2, "Energy is full");
		NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// The notification must be posted with the given title and with 2 as its number.
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(2, shown.number);
		// showInfoBox opens an alert dialog, and the facade reports it as visible.
		facade.showInfoBox("Gift", "You got a sword");
		assertTrue(facade.isVisibleInfoBox());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
