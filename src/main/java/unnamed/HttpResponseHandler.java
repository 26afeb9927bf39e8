/*
 * Implements the communications library's HTTP listener by printing each response's text and byte
 * length, request completion, and failure codes to standard output. TestJetty registers it on its
 * connection manager.
 */
package unnamed;

import java.util.HashMap;

/**
 * Sample response listener implementation for async requests
 *
 */
class HttpResponseHandler implements com.aldemex.communications.http.HttpResponseHandler
{
	@Override
	public void processResponse(String incomingMessage, String error, byte[] incomingMessageBytes, HashMap<String, String> headersMap) {
		System.out.println("Incoming message:" + incomingMessage);
		// incomingMessageBytes must not be null here, because its length is read.
		System.out.println("Incoming message in bytes, length:" + incomingMessageBytes.length);
	}
	
	@Override
	public void requestFinished() {
		System.out.println("Request finished");
	}

	@Override
	public void requestFailed(int errorCode) {
		System.out.println("Request failed, code: " + errorCode);
	}
}
