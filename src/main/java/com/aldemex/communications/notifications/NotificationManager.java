/*
 * Routes events to observers that registered either under a "type:subType" key or under a sender
 * name. Each registration goes into one of two hashtables of observer lists; a null subtype is
 * stored as "*", so "type:*" matches every subtype of that type and "*:*" matches every event.
 * sendEvent gathers the matching observers into one list without duplicates and calls notify on
 * each, all while holding the object's lock. The removal methods take observers out of these
 * lists, and clearUnusedQueues then drops any key whose list has become empty.
 */
package com.aldemex.communications.notifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

public class NotificationManager{
	
	boolean debug = false;
	
	/**
	 * Keys are "type:subType" strings such as "net:*" or "net:up"; each list holds an observer at
	 * most once.
	 */
	Hashtable<String,Vector<NotificationObserver>> _observersByType;
	/**
	 * Keys are sender names; unlike the type table, the same observer can sit in a list more than
	 * once.
	 */
	Hashtable<String,Vector<NotificationObserver>> _observersBySender;

	public NotificationManager()
	{
		_observersByType = new Hashtable<String,Vector<NotificationObserver>>();
		_observersBySender = new Hashtable<String,Vector<NotificationObserver>>();
	}
	
	public void addObserverByType(String type,NotificationObserver observer)
	{
		addObserverByName(type,null,observer);
	}

	public synchronized void addObserverByName(String type,String name,NotificationObserver observer)
	{
		String key;

		// Example: type "net" with name null gives "net:*", with name "up" gives "net:up"; type
		// "*" with name null gives the catch-all "*:*".
		key = type + ":" + ((name==null)?"*":name);
		Vector<NotificationObserver> container = _observersByType.get(key);
		
		if (container == null)
		{
			container = new Vector<NotificationObserver>();
			_observersByType.put(key, container);
		}
		
		if (!container.contains(observer))
			container.add(observer);
	}
	
	public synchronized void addObserverBySender(String sender,NotificationObserver observer)
	{
		Vector<NotificationObserver> container = _observersBySender.get(sender);
		
		if (container==null)
		{
			container = new Vector<NotificationObserver>();
			_observersBySender.put(sender, container);
			System.out.println("Adding sender:" + sender + "|");
		}
		
		// No contains check here, so repeated calls add the observer again; sendEvent still
		// notifies it once because its queue skips duplicates.
		container.add(observer);
	}
	
	public synchronized void sendEvent(String type,String subType,String sender,Object payload)
	{
		if (type == null) 
		{
			return;
		}
				
		
		ArrayList<NotificationObserver> queue = new ArrayList<NotificationObserver>();
		
		// Example: for type "net" and subType "up", the keys "net:*", "*:*" and "net:up" match,
		// while "net:down" and "*:up" do not.
		String allKeys = type + ":*";
		
		for(String vKey: _observersByType.keySet())
		{
			if ( (vKey.equals(allKeys)) || (vKey.equals("*:*")) ) 
			{
				Vector<NotificationObserver> observers = _observersByType.get(vKey);
				for(NotificationObserver observer:observers)
				{
					if (!queue.contains(observer)) queue.add(observer);
				}
			}
			else
			if (subType!=null)
			{
				String subKey = type + ":" + subType;
				if (vKey.equals(subKey))
				{
					Vector<NotificationObserver> observers = _observersByType.get(subKey);
					for(NotificationObserver observer:observers)
					{
						if (!queue.contains(observer)) queue.add(observer);
					}
				}
			
			}
		}
		
		if (sender!=null)
		{
			Vector<NotificationObserver> observers = _observersBySender.get(sender);
			if (observers!=null)
			{
				for(NotificationObserver observer:observers)
				{
					if (!queue.contains(observer)) queue.add(observer);
				}
			}
		}
		
		// Observers are notified in hashtable iteration order followed by sender order, not in
		// registration order.
		for(NotificationObserver observer:queue)
			observer.notify(type, subType, sender, payload);
	}
	
	/**
	 * Removes every occurrence of the observer from all sender lists; lists left empty stay until
	 * clearUnusedQueues runs.
	 */
	public synchronized void removeObserverBySender(NotificationObserver subject)
	{
		for(Vector<NotificationObserver> observers:_observersBySender.values())
			observers.removeAll(Collections.singleton(subject));
	}
	
	public synchronized void removeObserverByEvent(String type,String subType,NotificationObserver subject)
	{
		// A null subType maps to "type:*" here but does not trigger the subtype sweep below,
		// because "*".equals(null) is false.
		String key = type + ":" + ((subType==null)?"*":subType);
		
                
		if (debug) System.out.println("Removing items:" + key);
		
		if (_observersByType.get(key)!=null)
		{
			int pos = _observersByType.get(key).indexOf(subject);
			if (pos>=0)
			{
				_observersByType.get(key).remove(pos);
				
				if (debug) System.out.println("\t (1) Removing items:" + key);
			}
		}
		
		//There's still the possibility to remove all the references in a type/* Queue
		if (type.equals("*"))
		{
			for(String vKey:_observersByType.keySet())
			{
				boolean found = _observersByType.get(vKey).contains(subject);
				int index = _observersByType.get(vKey).indexOf(subject);
				if (found)
				{
					if (debug) System.out.println(vKey + 
							" size:" + _observersByType.get(vKey).size() +
							" " + found 
							+ " POS:" + index);
					
					if (index>=0) 
						_observersByType.get(vKey).remove(index);
					
					if (debug) System.out.println("\t (2) Removing items:" + key + " in Q: "+ vKey + " size:" + _observersByType.get(vKey).size());
				}
			}
		}
		//When the subtype is *, the observer is removed from every queue of that type.
		else
		if ("*".equals(subType))
		{
			for(String vKey:_observersByType.keySet())
			{
				// The type part is the text before the first colon, e.g. "net:up" gives "net".
				if (type.equals(vKey.split(":")[0]))
				{
					boolean found = _observersByType.get(vKey).contains(subject);
					int index = _observersByType.get(vKey).indexOf(subject);
					if (found)
					{
						if (debug) System.out.println(vKey + " size:" + _observersByType.get(vKey).size() 
								+ " " + found + " POS:" + index);
						
						if (index>=0) 
							_observersByType.get(vKey).remove(index);
						
						if (debug) System.out.println("\t (3) Removing items:" + key + " in Q: " + vKey);
					}
				}
			}
		}
		clearUnusedQueues();
	}
	
	public synchronized void clearUnusedQueues()
	{
		// Empty keys are collected first and removed afterwards, because removing entries while
		// iterating the hashtable's key set would throw ConcurrentModificationException.
		ArrayList<String> keys = new ArrayList<String>();
		for(String vKey:_observersByType.keySet())
		{
			if (_observersByType.get(vKey).size()==0)
			 keys.add(vKey);
		}
		for(String vKey:keys)
		{
			_observersByType.remove(vKey);
		}
		keys.clear();
		for(String vKey:_observersBySender.keySet())
		{
			if (_observersBySender.get(vKey).size()==0)
			 keys.add(vKey);
		}
		for(String vKey:keys)
		{
			_observersBySender.remove(vKey);
		}
	}
	
	public synchronized void dumpContents()
	{
		System.out.println("---- Observers by SENDER:" + _observersBySender.size());
		for(String key:_observersBySender.keySet())
		{
			System.out.println("Observers by key:" + key);
			Vector<NotificationObserver> list = _observersBySender.get(key);
			for(NotificationObserver observer: list)
				System.out.println("\t" + observer);
		}
		
		System.out.println("---- Observers by TYPE:" + _observersByType.size());
		for(String key:_observersByType.keySet())
		{
			Vector<NotificationObserver> list = _observersByType.get(key);
			System.out.println("Observers by key:" + key);
			for(NotificationObserver observer: list)
				System.out.println("\t" + observer);
		}

	}
}
