/*
 * Tests the push receiver against a local HTTP game server started for each test. A registration
 * intent must store the token and send it to the server. A message intent must fetch the pending
 * alerts and post a notification showing their count. GameServer.received collects what the server
 * got, and await polls because the facade works on other threads.
 */
package com.aldemex.aguilaroja.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.gameengine.GameHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	HttpServer server;
	ConnectivityFacade facade;
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; the endpoint below uses the port actually
		// bound.
		server = GameServer.start(0, tmp.getRoot());
		// received is static, so entries from earlier tests are dropped here.
		GameServer.received.clear();
		GameHost.start();
		facade = ConnectivityFacade.getInstance();
		// Points the shared facade that GameHost.start made at this test's server.
		facade.updateServerEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/server");
	}

	@After
	public void stop() {
		// stop(0) closes the server without waiting for exchanges still in progress.
		server.stop(0);
	}

	/**
	 * Polls every 20 ms for up to 10 s, then asserts the condition, so a timeout fails the test
	 * instead of hanging it.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void registrationIdIsStoredAndRegisteredAtTheServer() throws Exception {
		new C2DMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "tok-1"));
		assertEquals("tok-1", facade.getNotificationToken());
		assertTrue(facade.hasBeenNotificationRegistered());
		// The registration reaches the server in the background, so its arrival is awaited; the
		// regex accepts any number in the middle field.
		await(() -> GameServer.received.stream().anyMatch(s -> s.matches("INRT\\|\\d+\\|tok-1")));
	}

	@Test
	public void messageFetchesPendingAlertsAndNotifiesTheirCount() throws Exception {
		facade.checkRegistration();
		// Registration is validated before the message arrives.
		await(() -> facade.hasBeenValidated());
		// The server serves alerts.txt from its root folder; its two lines stand for two pending
		// alerts.
		Files.write(new File(tmp.getRoot(), "alerts.txt").toPath(), "1|Gift waiting|||\n2|New stage||4|\n".getBytes());
		// In synchronous mode the fetch completes inside onReceive, so the assertions can follow
		// without waiting.
		facade.setProtocolConnectionSynchronous();
		new C2DMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Aguila").putExtra("message", "News"));
		assertEquals(2, facade.getPendingAlerts());
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// The notification's number is the count of pending alerts, 2 here.
		assertEquals(2, shadowOf(notifications).getNotification(C2DMReceiver.NOTIFY_PUSH_ID).number);
	}
}
