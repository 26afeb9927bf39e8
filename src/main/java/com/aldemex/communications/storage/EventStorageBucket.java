/*
 * Rotates a bucket's log file when the bucket reports that it has grown too large. The file
 * _wbdb/<bucket> is renamed to _wbdb/<bucket>.<n>, where n is a counter kept in personal storage.
 * The counter then goes up by one and, when deleting, the numbered file three steps back is
 * removed.
 */
package com.aldemex.communications.storage;

import com.aldemex.communications.context.CommunicationsContext;

import java.io.IOException;

public class EventStorageBucket extends StorageBucket {
	
	public static final String _CURRENT_LOG_FILE = "WB_CLOG_FILE_";

	protected boolean _rotateLogs = true;
	protected String _currentLogFileProperty;
	protected int _maxLogFiles = 3;
	
	public EventStorageBucket(CommunicationsContext context, String bucketName) {
		super(context, bucketName);
		
		// For bucket "events" the property name is "WB_CLOG_FILE__events", with two underscores.
		_currentLogFileProperty = _CURRENT_LOG_FILE + "_" + bucketName;
	}
	
	public void setCurrentLogFile(int p_val) {
		_context.getPersonalStorage().setIntConfigurationParameter(_currentLogFileProperty, p_val);
	}
	
	/**
	 * Returns 1 the first time and also stores 1, so later reads find the property defined.
	 */
	public int getCurrentLogFile() {

		int logFileNumber = 1;

		if (_context.getPersonalStorage().isDefinedParameter(_currentLogFileProperty))
			logFileNumber = _context.getPersonalStorage().getIntConfigurationParameter(_currentLogFileProperty);
		else
			setCurrentLogFile(1);
		
		return logFileNumber;
	}

	@Override
	public void flush() throws IOException {
		
		super.flush();
	}
	
	@Override
	public void maximumSizeExceeded() {
		
		if (_rotateLogs)
			doRotateLog();
	}
	
	public void doRotateLogComplete(boolean p_doDelete) {
		
		int _currentLogFile = getCurrentLogFile();
		
		String newFile = "_wbdb/" + _bucketName + "." + _currentLogFile;
		
		String fileName = "_wbdb/" + _bucketName;
		
		// If there is no live file, nothing is renamed and the counter stays the same.
		if (_context.getFileUtils().existsFile(fileName)) {

			_context.getFileUtils().renameFile(fileName, newFile);

			_currentLogFile++;
			
			if (p_doDelete) {
				
				// With n=3 after the increment, file .0 is deleted; with n=4, file .1 is deleted,
				// which keeps .2 and .3.
				if (_currentLogFile >= _maxLogFiles) {
					int logFileToBeDeleted = _currentLogFile - _maxLogFiles;
					String filenameToBeDeleted = "_wbdb/" + _bucketName + "." + logFileToBeDeleted;
					
					if (_context.getFileUtils().existsFile(filenameToBeDeleted))
						_context.getFileUtils().deleteFile(filenameToBeDeleted);
				}
			}
			
			setCurrentLogFile(_currentLogFile);
		}
	}

	public void doRotateLog() {
		
		doRotateLogComplete(true);
	}

@Override
public long bucketSize() {
    return 0l;
}
}
