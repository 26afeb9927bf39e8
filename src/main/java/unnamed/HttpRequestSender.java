/*
 * Posts a JSON payload to a URL and returns the status code and body as an HttpResult. The payload
 * is signed by RequestSigner, and that signature goes out as a header along with the stored UUID
 * and referrer, the app package and version, and the user agent. If signing, connecting or writing
 * fails, the exception is logged and null is returned. The connection is disconnected in every
 * case.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import sdk.wappier.com.Wappier;

public class HttpRequestSender {

	/**
	 * Reads the body line by line and joins the lines with no separator, so newlines are dropped.
	 * Any read failure, such as getInputStream throwing on an error status, returns null.
	 */
	private static String readResponseBody(HttpURLConnection connection) {
		StringBuffer buffer = new StringBuffer();
		InputStream is = null;
		String response = null;

		try {
			is = new BufferedInputStream(connection.getInputStream());
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String inputLine = "";
			while ((inputLine = rd.readLine()) != null) {
				buffer.append(inputLine);
			}
			response = buffer.toString();
		} catch (Exception e) {
			WappierLogger.logError("Error reading InputStream: " + e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					WappierLogger.logError("Error closing InputStream");
				}
			}
		}
		return response;
	}

	public static HttpResult send(String sending_url, String payload) {
		Log.d("wappier SDK",payload);
		URL url;
		HttpURLConnection connection = null;
		OutputStreamWriter wr = null;
		HttpResult response = null;
		try {
			url = new URL(sending_url);
			if (sending_url.startsWith("http")) {
				connection = (HttpURLConnection) url.openConnection();
			} else {
				connection = (HttpsURLConnection) url.openConnection();

			}
			connection.setDoOutput(true);
			connection.setDoInput(true);

			// The signature is computed over the exact string written below, so the payload must
			// not change between signing and writing.
			String signature = RequestSigner.sign(payload);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("X-Signature", signature);
			connection.setRequestProperty("X-Uuid", Wappier.sSessionHandler.getString("uuid"));
			// The referrer header falls back to "noReferrer" when the session store holds none.
			connection.setRequestProperty("X-Wappier-Referrer", Wappier.sSessionHandler.getString("referrer", "noReferrer"));
			connection.setRequestProperty("X-App", String.format("%s-%s", Wappier.sPackageName, Wappier.sAppVersion));
			connection.setRequestProperty("User-Agent", Wappier.sUserAgent);
			connection.setRequestMethod("POST");


			wr = new OutputStreamWriter(connection.getOutputStream());
			wr.write(payload);
			wr.flush();

			response = new HttpResult();
			// The status code is read before the body, so it is kept even if reading the body
			// fails.
			response.statusCode = connection.getResponseCode();
			response.body = readResponseBody(connection);
			Log.d("wappier SDK","Status code: "+response.statusCode);
			Log.d("wappier SDK",""+response.body);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			WappierLogger.logInfo("HMAC algorithm HmacSHA256 is not recognized: " + e.getMessage(), e);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			WappierLogger.logInfo("HMAC key is not valid: " + e.getMessage(), e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}
}
