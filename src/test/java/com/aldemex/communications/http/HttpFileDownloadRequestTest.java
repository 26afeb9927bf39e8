/*
 * Checks that ConnectivityFacade downloads a file byte for byte and downloads an image scaled to
 * 64x64, both from a local server that serves the same 200x100 PNG for every path. The downloads
 * finish in the background, so the test polls every 100 ms, up to 100 times, until the scaled
 * image decodes with width 64 and the plain file has reached the full image length.
 */
package com.aldemex.communications.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.aldemex.communications.apps.ConnectivityFacade;
import com.aldemex.communications.context.CommunicationsContext;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpFileDownloadRequestTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("/tmp"));

	@Test
	public void facadeDownloadsFilesAndScalesImages() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 200x100 ARGB image is encoded once and served for every request.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB), "png", png);
		final byte[] image = png.toByteArray();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, image.length);
			ex.getResponseBody().write(image);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/avatar.png";
			// the plain context keeps its files in /tmp/<device id>
			CommunicationsContext ctx = new CommunicationsContext("APP", tmp.getRoot().getName());
			ConnectivityFacade facade = new ConnectivityFacade(ctx, "http://127.0.0.1:9");
			facade.downloadFile(url, "plain.png");
			// A factor of 1.0 still yields a 64x64 result from a 200x100 source, so the output
			// size does not follow from the source size times the factor.
			facade.downloadImageFile(url, "fb_cache/friend.png", 1.0);

			File plain = new File(ctx.getFileUtils().getFolderPath("plain.png"));
			File scaled = new File(ctx.getFileUtils().getFolderPath("fb_cache/friend.png"));
			BufferedImage result = null;
			// Polling stops on success or after about ten seconds; a partly written file can make
			// ImageIO.read throw, and the empty catch lets the loop try again.
			for (int i = 0; i < 100 && (result == null || result.getWidth() != 64 || plain.length() < image.length); i++) {
				Thread.sleep(100);
				try {
					result = ImageIO.read(scaled);
				} catch (Exception e) {
				}
			}
			// The plain download must match the served bytes exactly.
			assertArrayEquals(image, Files.readAllBytes(plain.toPath()));
			assertEquals(64, result.getWidth());
			assertEquals(64, result.getHeight());
		} finally {
			server.stop(0);
		}
	}
}
