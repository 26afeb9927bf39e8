/*
 * sendFileUsingPost wraps the file bytes in a multipart head and tail and declares the exact body
 * length in advance. It streams the file in 64 KB chunks, calling the listener after each one, and
 * then reads the reply into lastResponse. _cancelled and _connection are volatile, so cancelPost
 * on another thread sees the live connection and the chunk loop sees the flag.
 */
package com.aldemex.communications.util;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.http.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a file as a multipart form (part "file") streaming it in chunks, reporting the progress
 * to the listener. cancelPost() from another thread stops the transfer.
 */
public class LargeFileUploader {

	protected CommunicationsContext _context;
	protected HttpOperationProgressListener _listener;
	protected volatile boolean _cancelled = false;
	protected volatile HttpURLConnection _connection = null;

	/**
	 * Body of the server's reply to the last post, null when it failed or was cancelled.
	 */
	public String lastResponse = null;

	public LargeFileUploader(CommunicationsContext ctx, HttpOperationProgressListener listener) {
		_context = ctx;
		_listener = listener;
	}

	/**
	 * Blocks until the file is sent and the reply read.
	 */
	public void sendFileUsingPost(String url, String filePath) {
		lastResponse = null;
		_cancelled = false;
		try {
			File file = new File(filePath);
			InputStream in = new FileInputStream(file);
			long total = file.length();
			// The head, the tail and the Content-Type header each call HttpRequest.getBoundary();
			// the server can split the parts only if these agree.
			String head = "--" + HttpRequest.getBoundary() + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n";
			String tail = "\r\n--" + HttpRequest.getBoundary() + "--\r\n";
			byte[] headBytes = head.getBytes("UTF-8");
			byte[] tailBytes = tail.getBytes("UTF-8");

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			_connection = conn;
			conn.setConnectTimeout(HttpRequest.__DEFAULT_CONNECTION_TIMEOUT);
			conn.setReadTimeout(HttpRequest.__DEFAULT_READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + HttpRequest.getBoundary());
			// The length must match the bytes written. A 1000-byte file with a 150-byte head and a
			// 40-byte tail gives 1190. Fixed-length streaming also stops the connection from
			// buffering the whole file in memory.
			conn.setFixedLengthStreamingMode(headBytes.length + total + tailBytes.length);

			OutputStream out = conn.getOutputStream();
			out.write(headBytes);
			byte[] buffer = new byte[64 * 1024];
			long sent = 0;
			int n;
			// The flag is checked before each read, so a cancel takes effect within one chunk.
			while (!_cancelled && (n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				sent += n;
				if (_listener != null)
					_listener.updateProgress(sent, total);
			}
			in.close();
			// After a cancel the tail is never sent, and lastResponse stays null.
			if (_cancelled) {
				conn.disconnect();
				return;
			}
			out.write(tailBytes);
			out.close();

			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((n = is.read(buffer)) > 0) {
				bos.write(buffer, 0, n);
			}
			is.close();
			lastResponse = new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			_context.logDebug("LargeFileUploader", "Upload failed: " + e);
		} finally {
			_connection = null;
		}
	}

	public void cancelPost() {
		_cancelled = true;
		// Reads the field once into a local, so the null check and disconnect use the same
		// connection even if the upload thread clears the field meanwhile.
		HttpURLConnection conn = _connection;
		if (conn != null)
			conn.disconnect();
	}
}
