/*
 * Callback contract for SynchronizationManager, reporting per-file results, missing files, errors
 * by connection flag, and the end of checking and of downloading.
 */
package com.aldemex.communications.storage;

public interface SynchronizationObserver {

   public void syncronizationError(char connType);

   public void fileNotExist(String filename);

   public void upTodateSignal(String filename);

   public void updatedFileSignal(String filename);

   public void endOfSyncronization(int repetitions);

   // repSyncCount, repDownloadCount - errorsInDownload, errorsInDownload
   public void endOfSyncronizationDownload(int repetitions, int localUpdate, int errorsInDownload);

}
