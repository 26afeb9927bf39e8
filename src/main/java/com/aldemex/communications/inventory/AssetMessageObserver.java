/*
 * Listener told when a named inventory item changes by a delta, with a message.
 */
package com.aldemex.communications.inventory;

public interface AssetMessageObserver {
	void onUpdateInventory (String vName, int delta, String message);
}
