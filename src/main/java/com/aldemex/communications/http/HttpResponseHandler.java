/*
 * Callbacks for a finished request: a successful response with its text, bytes and headers, a
 * failure code, and completion.
 */
package com.aldemex.communications.http;

import java.util.HashMap;

public interface HttpResponseHandler {
	void processResponse (String incomingMessage, String responseBody, byte[] responseData, HashMap<String, String> responseHeaders) throws Exception;
	void requestFailed (int resultCode);
	void requestFinished ();
}
