/*
 * Callback interface that NotificationManager calls with each matching event.
 */
package com.aldemex.communications.notifications;

public interface NotificationObserver 
{
	void notify(String type,String subType,String sender, Object payload);
}
