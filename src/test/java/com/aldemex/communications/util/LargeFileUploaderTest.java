/*
 * Runs a local HttpServer that answers each upload with the request query plus the hash and length
 * of the uploaded file part. The facade's REMOTE_VIDEO_REPO parameter points at that server, so
 * tests can see what ConnectivityFacade.uploadResource sent. One test checks the query fields, the
 * bytes (through hash and length) and that the last progress report equals the file size. The
 * other aborts from the first progress callback and expects a null reply.
 */
package com.aldemex.communications.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.communications.context.CommunicationsContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LargeFileUploaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("/tmp"));

	HttpServer server;
	ConnectivityFacade facade;
	File video;
	/**
	 * 300 KiB filled from a seeded Random, so the content is the same on every run and holds
	 * arbitrary byte values.
	 */
	byte[] content = new byte[300 * 1024];
	final List<Long> progress = new ArrayList<Long>();

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The body is decoded as ISO-8859-1, which maps each byte to one char, so the string
		// length equals the byte count and its hash compares the bytes exactly.
		server.createContext("/", ex -> {
			// replies with the query and the bytes of the uploaded file part
			String body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
			// The part's content starts after the first blank line ending the part headers and
			// ends before the last "\r\n--" closing boundary.
			int start = body.indexOf("\r\n\r\n") + 4;
			String file = body.substring(start, body.lastIndexOf("\r\n--"));
			byte[] reply = (ex.getRequestURI().getQuery() + " " + file.hashCode() + " " + file.length()).getBytes();
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
		new Random(1).nextBytes(content);
		video = tmp.newFile("video.mp4");
		Files.write(video.toPath(), content);
		// the plain context keeps its files in /tmp/<device id>
		CommunicationsContext ctx = new CommunicationsContext("APP", tmp.getRoot().getName());
		// The facade's own endpoint, port 9, is never contacted here; uploads go to the repository
		// parameter set below.
		facade = new ConnectivityFacade(ctx, "http://127.0.0.1:9");
		// The server was bound to port 0, so the port comes from the server's actual address.
		ctx.getPersonalStorage().setConfigurationParameter("REMOTE_VIDEO_REPO", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void facadeUploadsTheFileWithProgressAndKeepsTheReply() throws Exception {
		// a missing file sends nothing, so the one-thread server is free for the next upload
		assertNull(facade.uploadResource("/no/such/file.mp4", "7", "video", null));
		String reply = facade.uploadResource(video.getPath(), "7", "video", (done, total) -> progress.add(done));

		// Decoded with the same charset as the server, so the hashCode and length are comparable
		// with the reply.
		String file = new String(content, "ISO-8859-1");
		assertTrue(reply, reply.contains("&id=7&type=video&s2d="));
		assertTrue(reply, reply.endsWith(" " + file.hashCode() + " " + content.length));
		// The last progress value must equal the whole file, 307200 bytes.
		assertEquals(Long.valueOf(content.length), progress.get(progress.size() - 1));
	}

	@Test
	public void abortStopsTheUpload() {
		String reply = facade.uploadResource(video.getPath(), "7", "video", (done, total) -> {
			progress.add(done);
			// Aborting inside the first callback must stop the upload: exactly one progress entry
			// and a null reply.
			facade.abortCurrentUpload();
		});
		assertNull(reply);
		assertEquals(1, progress.size());
	}
}
