/*
 * Callback that receives the request and its packet once executeRequest finishes.
 */
package com.aldemex.communications.http;

public interface HttpResponseResultProcessorDelegate {
	void processResponse (HttpRequest request, HttpResponsePacket response);
}
