/*
 * Callback interface with one method that receives a data string.
 */
package com.aldemex.communications.protocol;

public interface DataSyncronizationResponseHandler {
	
	public void onDataReady(String data);
	
}
