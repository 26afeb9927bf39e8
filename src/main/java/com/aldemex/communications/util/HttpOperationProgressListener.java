package com.aldemex.communications.util;

/**
 * Receives the progress of an HTTP transfer.
 */
public interface HttpOperationProgressListener {

	public void updateProgress(long bytesDone, long bytesTotal);
}
