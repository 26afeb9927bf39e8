/*
 * Tests HttpConnectionManager and HttpRequest against an in-process HTTP server on a free local
 * port. The server records the last request body and exchange, answers paths under /get with two
 * text lines, answers everything else with "EC|1|" plus the request's WB_LAYER header, adds a time
 * header, and replies with status 500 under /fail. Each manager gets a listener that turns its
 * callbacks into strings on a queue, so each test can check which of response, failure and finish
 * events arrived and in what order.
 */
package com.aldemex.communications.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.message.ProtocolMessageItem;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpConnectionManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("/tmp"));

	HttpServer server;
	String base;
	CommunicationsContext ctx;
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile.
	 */
	volatile HttpExchange lastExchange;
	volatile String lastBody;
	/**
	 * Collects listener events from whichever thread ran the request; the synchronous tests poll
	 * without waiting, so they expect the events to be queued before sendSynchronousMessage
	 * returns.
	 */
	BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, which is then read back to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			lastBody = new String(ex.getRequestBody().readAllBytes(), HttpRequest.__DEFAULT_CHARSET_ENCODING);
			lastExchange = ex;
			String path = ex.getRequestURI().getPath();
			// Echoing WB_LAYER in the reply exposes the layer header the manager sent: S on the
			// default path, D after setDataLayer.
			byte[] reply = (path.startsWith("/get") ? "one\ntwó" : "EC|1|" + ex.getRequestHeaders().getFirst("WB_LAYER")).getBytes(HttpRequest.__DEFAULT_CHARSET_ENCODING);
			ex.getResponseHeaders().add("time", "1234");
			ex.sendResponseHeaders(path.startsWith("/fail") ? 500 : 200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// the plain context keeps its files in /tmp/<device id>
		ctx = new CommunicationsContext("APP", tmp.getRoot().getName());
	}

	@After
	public void stop() {
		server.stop(0);
	}

	HttpConnectionManager manager(String endPoint) {
		// The last argument is 2, matching the two pool threads the asynchronous test expects to
		// interleave.
		HttpConnectionManager manager = new HttpConnectionManager(endPoint, ctx, 2);
		manager.setListener(new HttpResponseHandler() {
			public void processResponse(String url, String body, byte[] data, HashMap<String, String> headers) {
				// Body, the Time response header and the WB_LAYER header are folded into one
				// string, so a single comparison covers all three.
				events.add("response " + body + " time " + headers.get("Time") + " layer " + headers.get("WB_LAYER"));
			}
			public void requestFailed(int code) {
				events.add("failed " + code);
			}
			public void requestFinished() {
				events.add("finished");
			}
		});
		return manager;
	}

	/**
	 * Varargs helper that only packs items into the array form the send methods take.
	 */
	static ProtocolMessageItem[] items(ProtocolMessageItem... items) {
		return items;
	}

	@Test
	public void synchronousPostSendsMultipartMessageAndHeaders() throws Exception {
		ProtocolMessageItem echo = new ProtocolMessageItem("EC", "1");
		echo.appendField("x");
		// One EC item with sequence 1 and field x is expected to travel as a single form part
		// named message holding "EC|1|x".
		HttpResponsePacket result = manager(base).sendSynchronousMessage(items(echo));

		assertEquals(200, result.responseCode);
		assertEquals("EC|1|S", result.responseBody);
		assertEquals("/signal.controller", lastExchange.getRequestURI().getPath());
		assertEquals("POST", lastExchange.getRequestMethod());
		assertTrue(lastExchange.getRequestHeaders().getFirst("Content-Type").endsWith("boundary=" + HttpRequest.getBoundary()));
		// The body opens with the boundary line, then the form-data header, a blank line and the
		// message, each separated by CRLF.
		assertTrue(lastBody.startsWith("--" + HttpRequest.getBoundary() + "\r\nContent-Disposition: form-data; name=\"message\"\r\n\r\nEC|1|x\r\n"));
		// The closing boundary carries the trailing "--" and a final CRLF.
		assertTrue(lastBody.endsWith("EC|1|x\r\n--" + HttpRequest.getBoundary() + "--\r\n"));
		// WB_CODE carries the context's device id and WB_APP the application name given to the
		// context.
		assertEquals(ctx.getDeviceId(), lastExchange.getRequestHeaders().getFirst("WB_CODE"));
		assertEquals("APP", lastExchange.getRequestHeaders().getFirst("WB_APP"));
		// A successful send yields exactly one response event, followed by one finished event.
		assertEquals("response EC|1|S time 1234 layer S", events.poll());
		assertEquals("finished", events.poll());
	}

	@Test
	public void dataLayerAttachesUploadedFileInBase64() throws Exception {
		// The saved file includes a byte above 127, written as (byte) 250.
		ctx.getFileUtils().createFile("saves/slot1", new byte[] { 1, 2, 3, (byte) 250 });
		ProtocolMessageItem upload = new ProtocolMessageItem("UF", "3");
		upload.appendField("slot");
		upload.appendField("1");
		// Fields are the part name, a value and the relative path of the file whose contents are
		// uploaded.
		upload.appendField("saves/slot1");
		HttpConnectionManager manager = manager(base);
		// Switches the target path to /data.controller and the WB_LAYER header to D.
		manager.setDataLayer();
		manager.sendSynchronousMessage(items(upload));

		assertEquals("/data.controller", lastExchange.getRequestURI().getPath());
		assertTrue(lastBody, lastBody.contains("name=\"slot\"\r\n\r\n" + Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3, (byte) 250 })));
		// one boundary line between the parts, and the closing one at the end
		assertEquals(-1, lastBody.indexOf("--" + HttpRequest.getBoundary() + "\r\n--"));
		assertTrue(lastBody.endsWith("\r\n--" + HttpRequest.getBoundary() + "--\r\n"));
		assertEquals("response EC|1|D time 1234 layer D", events.poll());
	}

	@Test
	public void asynchronousMessagesReachTheListenerFromThePool() throws Exception {
		HttpConnectionManager manager = manager(base);
		// Three asynchronous sends, each expected to produce one response and one finished event,
		// six events in all.
		for (int i = 0; i < 3; i++)
			manager.sendMessage(items(new ProtocolMessageItem("EC", String.valueOf(i))));
		// two pool threads may interleave their responses and finishes
		List<String> seen = new ArrayList<String>();
		for (int i = 0; i < 6; i++)
			seen.add(events.poll(10, TimeUnit.SECONDS));
		// Every reply reads "EC|1|S" whatever the sequence id, because the server always writes
		// "EC|1|".
		assertEquals(3, Collections.frequency(seen, "response EC|1|S time 1234 layer S"));
		assertEquals(3, Collections.frequency(seen, "finished"));
		manager.teardown();
	}

	@Test
	public void errorStatusAndUnreachableServerReachRequestFailed() throws Exception {
		// A 500 status is passed through as responseCode and reported to requestFailed.
		assertEquals(500, manager(base + "/fail").sendSynchronousMessage(items(new ProtocolMessageItem("EC", "1"))).responseCode);
		assertEquals("failed 500", events.poll());
		server.stop(0);
		// With the server stopped no connection can be made; the manager reports code 600 both in
		// the packet and to requestFailed.
		assertEquals(600, manager(base).sendSynchronousMessage(items(new ProtocolMessageItem("EC", "1"))).responseCode);
		assertEquals("failed 600", events.poll());
	}

	@Test
	public void getRequestReturnsTheBodyLines() {
		// The reply has no final newline, yet the result ends with one, so every line read is
		// followed by "\n".
		assertEquals("one\ntwó\n", HttpRequest.executeGetRequest(base + "/get"));
		assertEquals("GET", lastExchange.getRequestMethod());
	}

	@Test
	public void configuredCharsetEncodesTheBodyAndDecodesTheReply() throws Exception {
		// The charset is a static setting shared by all tests, so the finally block restores
		// UTF-8.
		HttpRequest.setDefaultEncoding("ISO-8859-1");
		try {
			manager(base).sendSynchronousMessage(items(new ProtocolMessageItem("EC", "ñandú")));
			// The ñandú field must arrive intact in the body as the server decodes it.
			assertTrue(lastBody, lastBody.contains("\r\n\r\nEC|ñandú\r\n"));
			// The reply is decoded with the same setting and must still read "twó".
			assertEquals("one\ntwó\n", HttpRequest.executeGetRequest(base + "/get"));
		} finally {
			HttpRequest.setDefaultEncoding("UTF-8");
		}
	}
}
