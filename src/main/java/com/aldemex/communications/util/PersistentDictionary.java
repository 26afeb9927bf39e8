package com.aldemex.communications.util;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.file.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

/**
 * String dictionary kept in a file (relative to the context's FileUtils). The file is read when
 * the instance is built, if present, and written by synchronize(). Each instance keeps its own copy.
 */
public class PersistentDictionary {

	protected CommunicationsContext _context;
	protected String _fileName;
	protected Properties _entries = new Properties();

	public PersistentDictionary(CommunicationsContext ctx, String fileName) {
		_context = ctx;
		_fileName = fileName;
		FileUtils fUtils = ctx.getFileUtils();
		if (fUtils.existsFile(fileName)) {
			try {
				_entries.load(new ByteArrayInputStream(fUtils.getDataFileContents(fileName)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the dictionary to its file.
	 */
	public synchronized void synchronize() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			_entries.store(bos, null);
			_context.getFileUtils().createFile(_fileName, bos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getEntry(String key) {
		return _entries.getProperty(key);
	}

	/**
	 * A null value removes the key.
	 */
	public void setEntry(String key, String value) {
		if (value == null) {
			_entries.remove(key);
		} else {
			_entries.setProperty(key, value);
		}
	}

	public void clear() {
		_entries.clear();
	}

	public int count() {
		return _entries.size();
	}

	public Enumeration<Object> getKeys() {
		return _entries.keys();
	}

	public Set<Object> getKeySet() {
		return _entries.keySet();
	}
}
