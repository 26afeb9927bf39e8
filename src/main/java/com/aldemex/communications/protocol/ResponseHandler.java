/*
 * Receives what ConnectionManager passes on: data messages with their decoded text, raw bytes and
 * fingerprint, signaling items, control items, and failure notices.
 */
package com.aldemex.communications.protocol;

import com.aldemex.communications.message.ProtocolMessageItem;

public interface ResponseHandler {
	
	void handleDataMessage(ProtocolMessageItem packet, String data, byte[] incomingData, String fingerprint) throws Exception;
	
	void handleSignalingMessage(ProtocolMessageItem packet) throws Exception;
	
	void handleControlMessage(ProtocolMessageItem packet) throws Exception;
	
	void handleErrorNotification() throws Exception;
	
}
