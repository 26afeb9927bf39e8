/*
 * Callback interface whose single method receives an array of friend id strings.
 */
package com.aldemex.communications.apps;

public interface FacebookPlayerHandler {
	
	public void notifyActivePlayerList(String friends_id[]);

}
