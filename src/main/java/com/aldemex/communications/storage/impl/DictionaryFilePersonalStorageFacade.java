/*
 * Keeps each configuration parameter as a string entry of one PersistentDictionary, built from the
 * file named by __STORAGE_FILE_NAME. A set or delete changes the entry and then writes the whole
 * dictionary back. Every dictionary access runs in a method synchronized on this instance, so a
 * change and its write never interleave with another call.
 */
package com.aldemex.communications.storage.impl;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.storage.PersonalStorageFacade;
import com.aldemex.communications.util.PersistentDictionary;

import java.util.Enumeration;

/**
 * Personal storage whose parameters live in a dictionary file under the context's files. The file
 * is read on first use (the context builds this before its file helper exists) and written on
 * every change.
 */
public class DictionaryFilePersonalStorageFacade extends PersonalStorageFacade {

	public static final String __STORAGE_FILE_NAME = "personal.storage";

	protected PersistentDictionary _dictionary = null;

	public DictionaryFilePersonalStorageFacade(CommunicationsContext p_context) {
		super(p_context);
	}

	/**
	 * The dictionary is created only here, on first access, so the constructor never touches the
	 * context's file helper.
	 */
	protected synchronized PersistentDictionary getDictionary() {
		if (_dictionary == null) {
			_dictionary = new PersistentDictionary(_context, __STORAGE_FILE_NAME);
		}
		return _dictionary;
	}

	@Override
	public synchronized void dumpContents() throws Exception {
		PersistentDictionary dictionary = getDictionary();
		Enumeration<Object> keys = dictionary.getKeys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			System.out.println(key + "=" + dictionary.getEntry(key));
		}
	}

	@Override
	public String getStoragePath() {
		return _context.getFileUtils().getFolderBase();
	}

	@Override
	public synchronized String getConfigurationParameter(String parmName) {
		return getDictionary().getEntry(parmName);
	}

	@Override
	public synchronized void setConfigurationParameter(String parmName, String parmValue) {
		getDictionary().setEntry(parmName, parmValue);
		synchronize();
	}

	@Override
	public synchronized void deleteConfigurationParameter(String parmName) {
		// A null value removes the key, so a later getConfigurationParameter for it returns null.
		getDictionary().setEntry(parmName, null);
		synchronize();
	}

	@Override
	public synchronized void synchronize() {
		getDictionary().synchronize();
	}
}
