/*
 * Runs one blocking download. run() opens the connection with the shared HttpRequest timeouts and
 * copies the response body into destPath in 8 KB blocks. When options begins with "scale:", it
 * then has the context rescale the written file in place. Any failure is printed and swallowed, so
 * a caller can judge the result only from the file.
 */
package com.aldemex.communications.http;

import com.aldemex.communications.context.CommunicationsContext;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file. With the options "scale:W:H" the downloaded image is then scaled
 * to W x H through the context.
 */
public class HttpFileDownloadRequest implements GenericHttpRequest {

	protected String url;
	protected String destPath;
	protected String options;
	protected CommunicationsContext context;

	public HttpFileDownloadRequest(String vUrl, String vDestPath, String vOptions, CommunicationsContext ctx) {
		this.url = vUrl;
		this.destPath = vDestPath;
		this.options = vOptions;
		this.context = ctx;
	}

	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(HttpRequest.__DEFAULT_CONNECTION_TIMEOUT);
			conn.setReadTimeout(HttpRequest.__DEFAULT_READ_TIMEOUT);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(destPath);
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at end of stream, which ends the copy.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();

			if (options != null && options.startsWith("scale:")) {
				// For "scale:120:80", parts is {"scale", "120", "80"}, so the image becomes 120 x
				// 80.
				String[] parts = options.split(":");
				context.scaleImage(destPath, destPath, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (conn != null)
				conn.disconnect();
		}
	}
}
