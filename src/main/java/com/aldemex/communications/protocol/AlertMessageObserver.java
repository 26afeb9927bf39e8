/*
 * Receives an alert's sequence id, message text and full payload.
 */
package com.aldemex.communications.protocol;

import java.util.Vector;

public interface AlertMessageObserver {

	public void handleAlertMessage(String seqId,String message,Vector<String> payload);
}
