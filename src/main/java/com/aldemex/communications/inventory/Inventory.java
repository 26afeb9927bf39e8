/*
 * Keeps item flags and item counts in the personal storage under prefixed keys, so they persist
 * between sessions. Counts are clamped so none is ever stored below zero.
 */
package com.aldemex.communications.inventory;

import com.aldemex.communications.storage.PersonalStorageFacade;

public class Inventory {
	PersonalStorageFacade _storage;
	public Inventory (PersonalStorageFacade vStorage)
	{
		_storage = vStorage;
	}
	
	public boolean hasPersistentInventoryItem (String key)
	{
		return _storage.getBoolConfigurationParameter(getKeyName(key));
	}

	public void setPersistentInventoryItem(String key)
	{
		_storage.setBoolConfigurationParameter(getKeyName(key), true);
	}
	
	public void unsetPersistentInventoryItem (String key)
	{
		_storage.setBoolConfigurationParameter(getKeyName(key), false);
	}
	
	public void addConsumableItemAmount(String key, int delta)
	{	
		// Read, add, write back: stored 3 with delta -5 stores 0, not -2.
		int value = _storage.getIntConfigurationParameter(getKeyName(key));
		value += delta;
		_storage.setIntConfigurationParameter(getKeyName(key), value <= 0? 0: value);					
	}
	
	public void setConsumableItemAmount (String key, int value)
	{
		_storage.setIntConfigurationParameter(getKeyName(key), value <= 0? 0: value);
	}

	public int getConsumableItemAmount (String key)
	{	
		return _storage.getIntConfigurationParameter(getKeyName(key));
	}

	protected String getKeyName (String key)
	{
		// "gem" becomes "_WB_INV_gem"; the flag and the count for one item share this key name.
		return "_WB_INV_" + key;
	}
}
