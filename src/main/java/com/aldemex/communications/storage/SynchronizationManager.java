/*
 * Keeps a local copy of a server-side bundle of files in step with the server, using a persistent
 * dictionary that maps each file name to the fingerprint it was saved with. A sync run sends
 * fingerprints through the connection manager, either one message per file or one bundled message.
 * Replies come back through the ResponseHandler callbacks, which request downloads for changed
 * files, save the received bytes and rebuild the dictionary from the server's resource map.
 * Counters shared by the send and receive paths track outstanding replies and downloads, so the
 * observer hears when checking and downloading have finished. Messages not consumed here are
 * passed to an optional delegate handler.
 */
package com.aldemex.communications.storage;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.message.ProtocolMessageItem;
import com.aldemex.communications.message.RPCInterface;
import com.aldemex.communications.protocol.ConnectionManager;
import com.aldemex.communications.protocol.ResponseHandler;
import com.aldemex.communications.time.TimeServer;
import com.aldemex.communications.util.GunzipUtility;
import com.aldemex.communications.util.PersistentDictionary;

import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class SynchronizationManager implements ResponseHandler {

   protected SynchronizationObserver _syncObserver;
   protected boolean _enableDataDownload;
   protected ConnectionManager manager;
   protected String bundleName;
   protected int _bundleId;
   protected boolean _autouncompress;
   protected boolean _ownConnManager;
   protected long _lastSynchronizationTimestamp;

   protected ResponseHandler _responseHandlerDelegate;

   /**
    * Counters for one sync run, all reset by syncBundle. syncCount and dataDownloadCount count
    * replies and downloads still outstanding and go down as they arrive. repSyncCount and
    * repDownloadCount only go up, so the observer can be given totals. errorsInDownload counts FNF
    * replies.
    */
   protected int syncCount = 0, repSyncCount = 0, dataDownloadCount = 0, repDownloadCount = 0, errorsInDownload = 0;
   protected CommunicationsContext _context;

   protected RPCInterface rpcInterface;
   protected boolean _refreshResourcemap;
   protected boolean _enableDownloadMimeMultipart;

   protected PersistentDictionary _syncDictionary;
   public boolean _refreshRemoteSyncTable;

   /**
    * Connection flags set on the manager before each kind of request; handleErrorNotification
    * reports the current flag, so the observer can tell whether table creation, fingerprint sync
    * or file download failed.
    */
   public static char _CONN_TYPE_CREATE_ST = 'T';
   public static char _CONN_TYPE_SYNC = 'S';
   public static char _CONN_TYPE_DOWNLOAD_FILES = 'F';
   public static String __RESOURCEMAP_FILE_NAME = "sync_resource.map";

   public SynchronizationObserver getSyncObserver() {
      return _syncObserver;
   }

   public void setSyncObserver(SynchronizationObserver _syncObserver) {
      this._syncObserver = _syncObserver;
   }

   /**
    * Builds its own connection manager for the endpoint and has no delegate, so messages this
    * class does not handle are dropped.
    */
   public SynchronizationManager(int bundleId, CommunicationsContext ctx, String endPoint) {
      _context = ctx;
      manager = new ConnectionManager(_context, endPoint);
      manager.setResponseHandler(this);
      _responseHandlerDelegate = null;
      initManager(bundleId);
      _ownConnManager = true;
   }

   /**
    * Reuses a caller's connection manager and takes its context from it; unhandled messages go to
    * vHandlerDelegate.
    */
   public SynchronizationManager(int bundleId, ConnectionManager conn, ResponseHandler vHandlerDelegate) {
      manager = conn;
      _context = conn.getContext();
      _responseHandlerDelegate = vHandlerDelegate;
      initManager(bundleId);
      _ownConnManager = true;
   }

   /**
    * The dictionary file name is derived from the id, e.g. 12 gives "bundle_12.resourcemap". When
    * the id changes and the check on the previous name succeeds, that file is deleted first, so a
    * new bundle starts without the old bundle's fingerprints.
    */
   public void setBundleId(int vBundleId) {
      if (bundleName != null) {
         if (_context.getFileUtils().existsFolder(bundleName)) {
            if (_bundleId != vBundleId)
               _context.getFileUtils().deleteFile(bundleName);
         }
      }
      _bundleId = vBundleId;
      bundleName = "bundle_" + vBundleId + ".resourcemap";
   }

   public int getBundleId() {
      return _bundleId;
   }

   /**
    * Resets every sync option to its default and forces asynchronous mode with this object as
    * handler; the dictionary stays unloaded until updateDictionary or loadDictionary is called.
    */
   public void initManager(int resourceBundleId) {
      setBundleId(resourceBundleId);
      manager.setAsynchronous();
      manager.setResponseHandler(this);
      rpcInterface = new RPCInterface();
      _syncDictionary = null;
      _syncObserver = null;
      _autouncompress = true;
      _refreshRemoteSyncTable = false;
      _enableDataDownload = true;
      _lastSynchronizationTimestamp = 0;
      _refreshResourcemap = true;
      _enableDownloadMimeMultipart = false;
   }

   public void setRefreshSyncTable() {
      _refreshRemoteSyncTable = true;
   }

   public boolean is_autouncompress() {
      return _autouncompress;
   }

   public void set_autouncompress(boolean _autouncompress) {
      this._autouncompress = _autouncompress;
   }

   public void unsetRefreshSyncTable() {
      _refreshRemoteSyncTable = false;
   }

   /** Creates the dictionary object */
   protected void createDictionary() {
      // Each call makes a new dictionary object over the same bundle file; any earlier object
      // stays separate, which is how the RM branch keeps the old entries while building new ones.
      _syncDictionary = new PersistentDictionary(_context, bundleName);
   }

   /** Load the dictionary, it call createDictionary() */
   public void loadDictionary() {
      createDictionary();
   }

   /** Persist the dictionary if it has beed loaded */
   public void saveDictionary() {
      if (_syncDictionary != null)
         _syncDictionary.synchronize();
   }

   /** Refresh dictionary in memory, if any change has been done in dictionary file this will refresh dictionary memory */
   public void refreshDictionary() {
      loadDictionary();
   }

   /**
    * Requests the resource map of the bundle from the server, synchronously,
    * so that the dictionary table can be built from the server data.
    */
   public void createSyncTable() throws Exception {
      // Switches the manager to synchronous mode for this single resource map request and back to
      // asynchronous afterwards, so later sends keep the default mode. The T flag marks this
      // request for error reporting.
      ProtocolMessageItem msg = rpcInterface.msgResourceMap(_bundleId);
      manager.setSynchronous();
      manager.setDataLayer();
      manager.pushMessage(msg);
      manager.setConnectionFlag(_CONN_TYPE_CREATE_ST);
      manager.sendMessages();
      manager.setAsynchronous();
   }

   /** Set the dictionary ready to be used */
   public void updateDictionary() throws Exception {
      // Does nothing when a dictionary is loaded and its file exists. Otherwise it loads an
      // existing file and asks the server for the table only if the loaded dictionary is empty;
      // with no file at all it asks the server directly.
      if (_syncDictionary == null || !_context.getFileUtils().existsFile(bundleName)) {
         if (_context.getFileUtils().existsFile(bundleName)) {
            loadDictionary();
            if (_syncDictionary.count() == 0)
               createSyncTable();
         } else
            createSyncTable();
      }
   }

   /** Return the list of files already downloaded (in memory dictionary) */
   Vector<String> fileList() throws Exception {
      return fileListForPattern(null);
   }

   /** Return the list of files whose name contains pattern, useful for a partial sync; a null or empty pattern returns all files */
   Vector<String> fileListForPattern(String pattern) throws Exception {
      updateDictionary();
      Vector<String> arr = new Vector<String>();
      // Matching is a plain substring test, so "img" matches both "img/a.png" and "thumbimg.gif".
      // Null or empty keys are skipped in both branches. Keys include the resource map entry
      // written by the RM branch.
      if (pattern != null && !("".equals(pattern)) && (_syncDictionary != null)) {
         // Searching matching keys for pattern
         Enumeration<Object> e = _syncDictionary.getKeys();
         while (e.hasMoreElements()) {
            String fileName = (String) e.nextElement();
            if (fileName != null && !("".equals(fileName))) {
               if (fileName.contains(pattern)) {
                  arr.add(fileName);
               }
            }
         }
      } else {
         if (_syncDictionary != null) {
            // Adding all keys to the syncEntity
            Enumeration<Object> e = _syncDictionary.getKeys();
            while (e.hasMoreElements()) {
               String fileName = (String) e.nextElement();
               if (fileName != null && !("".equals(fileName))) {
                  arr.add(fileName);
               }
            }
         } else {
            System.err.println("Dictionary is empty");
         }
      }
      return arr;
   }

   /** Synchronize partially or completely a bundle of files */
   public void syncBundle(Vector<String> bundle) throws Exception {
      // Reset last synchronization timestamp
      _lastSynchronizationTimestamp = TimeServer.getTimestamp();
      // Run the connection manager in signaling mode to send files statuses
      manager.setSignalingLayer();
      if (_refreshRemoteSyncTable) {
         ProtocolMessageItem msg = rpcInterface.reloadSyncronizationTable(_bundleId);
         // Push control message instructing the server to reload the synchronization table
         manager.pushMessage(msg);
      }
      // Each file adds one to syncCount; the FP and FPB handlers subtract one per reply. The final
      // count decides whether anything is sent.
      syncCount = 0;
      repSyncCount = 0;
      dataDownloadCount = 0;
      repDownloadCount = 0;
      errorsInDownload = 0;
      if (_enableDownloadMimeMultipart) {
         Vector<String> fingerPrints = new Vector<String>();
         for (String file : bundle) {
            String fp = _syncDictionary.getEntry(file);
            if (fp == null)
               fp = "";
            fingerPrints.add(fp);
            syncCount++;
            repSyncCount++;
         }
         if (_refreshResourcemap) {
            // The resource map is checked under the name with the bundle id appended, e.g.
            // "sync_resource.map7" for bundle 7, while its local fingerprint is read from the
            // plain key.
            ProtocolMessageItem msg = rpcInterface.msgFingerprint(__RESOURCEMAP_FILE_NAME + _bundleId, _syncDictionary.getEntry(__RESOURCEMAP_FILE_NAME));
            manager.pushMessage(msg);
            syncCount++;
            repSyncCount++;
         }
         ProtocolMessageItem msg = rpcInterface.msgBundleFingerprint(bundle, fingerPrints, _bundleId);
         manager.pushMessage(msg);
         fingerPrints.clear();
      } else {
         for (String file : bundle) {
            String fp = _syncDictionary.getEntry(file);
            if (fp == null)
               fp = "";
            ProtocolMessageItem msg = rpcInterface.msgFingerprint(file, fp, _bundleId);
            manager.pushMessage(msg);
            syncCount++;
            repSyncCount++;
         }
         if (_refreshResourcemap) {
            // Only this branch creates the dictionary when missing; the multipart branch and the
            // per-file loop above read _syncDictionary without that check.
            if (_syncDictionary == null)
               createDictionary();
            // Adding resourcemap to be synced
            ProtocolMessageItem msg = rpcInterface.msgFingerprint(__RESOURCEMAP_FILE_NAME + _bundleId, _syncDictionary.getEntry(__RESOURCEMAP_FILE_NAME));
            manager.pushMessage(msg);
            syncCount++;
            repSyncCount++;
         }
      }
      // With nothing to check, both end signals fire at once with zero counts and no connection is
      // made, so observers still see the run end.
      if (syncCount == 0) {
         if (_syncObserver != null) {
            _syncObserver.endOfSyncronizationDownload(0, 0, 0);
            _syncObserver.endOfSyncronization(0);
         }
      } else {
         manager.setConnectionFlag(_CONN_TYPE_SYNC);
         // Send all the messages
         manager.sendMessages();
      }
   }

   /** Synchronize all the files according with their dictionary based definition */
   public void sync() throws Exception {
      syncBundle(fileListForPattern(null));
   }

   /**
    * Synchronize all the files according with their dictionary based definition but if the last call is more recent than minTimeBetweenSync it doesn't
    * synchronize at the moment.
    */
   public void syncWithMinimumDelay(long minTimeBetweenSyncs) throws Exception {
      // Skips the run when too little time has passed since the last one, in TimeServer units:
      // last run at 1000, now 1500, minimum 600 gives 500, which is less than 600, so nothing is
      // sent. The timestamp is updated only when the run goes ahead.
      long timeBetweenSyncs = TimeServer.getTimestamp() - _lastSynchronizationTimestamp;
      if (timeBetweenSyncs >= minTimeBetweenSyncs) {
         System.err.println("Safe sync: ET:" + timeBetweenSyncs + "  Min.ET:" + minTimeBetweenSyncs + " TS:" + TimeServer.getTimestamp());
         _lastSynchronizationTimestamp = TimeServer.getTimestamp();
         syncBundle(fileListForPattern(null));
      }
   }

   /** Synchronize a single file or a list of files containing pattern */
   public void syncFiles(String pattern) throws Exception {
      syncBundle(fileListForPattern(pattern));
   }

   /** Synchronize a single file or a list of files containing pattern */
   public void syncFilesWithMinimumDelay(long minTimeBetweenSyncs, String pattern) throws Exception {
      long timeBetweenSyncs = TimeServer.getTimestamp() - _lastSynchronizationTimestamp;
      if (timeBetweenSyncs >= minTimeBetweenSyncs) {
         System.err.println("Safe sync: ET:" + timeBetweenSyncs + "  Min.ET:" + minTimeBetweenSyncs + " TS:" + TimeServer.getTimestamp());
         _lastSynchronizationTimestamp = TimeServer.getTimestamp();
         syncBundle(fileListForPattern(pattern));
      }
   }

   /**
    * Sync an optional file and the files containing a certain pattern
    * 
    * @param pattern
    * @param optionalFile
    * @throws Exception
    */
   public void syncFilesWithOptional(String pattern, String optionalFile) throws Exception {
      // The optional file is added even when it is absent from the dictionary or already in the
      // list; an absent file is then sent with an empty fingerprint.
      Vector<String> fileList = fileListForPattern(pattern);
      // Adding the optional file
      fileList.add(optionalFile);
      syncBundle(fileList);
   }

   /** Synchronize a single file or a list of files containing any of the patterns */
   public void syncFiles(String[] pattern) throws Exception {
      // Lists are joined without removing duplicates, so a file matching two patterns is sent
      // twice and counted twice in syncCount.
      Vector<String> bundle = new Vector<String>();
      for (int i = 0; i < pattern.length; i++) {
         Vector<String> chunk = fileListForPattern(pattern[i]);
         bundle.addAll(chunk);
      }
      syncBundle(bundle);
   }

   /**
    * Accepts only non-empty relative names with no ".." segment, splitting on both slash kinds:
    * "img/a.png" passes, while "/etc/x", "a/../b" and "a\..\b" fail. Every write or delete of a
    * name that comes from the server goes through this check.
    */
   private static boolean isStorageRelative(String filename) {
      if (filename == null || filename.length() == 0 || new File(filename).isAbsolute())
         return false;
      for (String part : filename.split("[/\\\\]")) {
         if ("..".equals(part))
            return false;
      }
      return true;
   }

   /**
    * Naive byte search for the boundary from offset onward, comparing each byte cast to char. For
    * data "ab\r\n\r\nc" (7 bytes), a 4-character boundary and offset 0, pointers 0 to 3 are tried
    * and 2 is returned. Returns -1 when nothing matches.
    */
   protected int getFirstOccurrence(byte[] incomingData, String boundary, int offset) {
      int result = -1;
      int length = boundary.length();
      long dataLength = incomingData.length;
      int pointer = offset;
      while (pointer < dataLength - (length - 1) && result == -1) {
         boolean found = true;
         for (int i = 0; (i < length && found); i++)
            found &= (boundary.charAt(i) == (char) incomingData[pointer + i]);
         if (found) {
            result = pointer;
         }
         pointer++;
      }
      return result;
   }

   /** Save a file bundle in the client file system  */
   public String saveFileBundle(byte[] incomingData, int offset, long length, String fingerPrint) {
      // The part's header text runs from offset to the first blank line; the file bytes start four
      // bytes later, just after that blank line, and run to the end of the part. The name is cut
      // from the trimmed header at a fixed index up to, but not including, its last character.
      long numBytes = length;
      // A file bundle is a sequence of files called mimemultipart a mime multipart text chunk it's delimited by a boundary 
      String boundary = "\r\n\r\n";
      String fileName = "";
      if (numBytes > 0) {
         int pointer = getFirstOccurrence(incomingData, boundary, offset);
         String aStr = new String(incomingData, offset, pointer - offset);
         // Cleaning the initial text...
         aStr = aStr.trim();
         // Extracting filename
         fileName = aStr.substring(38, aStr.length() - 1);
         saveFileRange(fileName, incomingData, fingerPrint, pointer + 4, length - ((pointer + 4) - offset));
      }
      return fileName;
   }

   /** Save a file in the client file system  */
   public void saveFile(String filename, byte[] incomingData, String fingerPrint) {
      saveFileRange(filename, incomingData, fingerPrint, 0, incomingData.length);
   }

   /** Save a file in the client file system  */
   public void saveFileRange(String filename, byte[] incomingData, String fingerPrint, long offset, long length) {
      // Invalid names are dropped before anything is written, so the dictionary and the counters
      // stay unchanged for them.
      if (!isStorageRelative(filename)) {
         System.err.println("Invalid file name: " + filename);
         return;
      }
      _context.getFileUtils().createFile(filename, incomingData, offset, length);
      // Updating dictionary
      _syncDictionary.setEntry(filename, fingerPrint);
      saveDictionary();
      int filenameLength = filename.length();
      // Unzipping file
      if (_autouncompress && filenameLength > 3) {
         // This else pairs with the outer condition, so with auto-uncompress on, a name like
         // "a.txt" gets no updatedFileSignal here. A .gz file is unpacked beside itself without
         // the suffix, and the compressed copy is deleted only when gunzip reports success.
         String ext = filename.substring(filename.length() - 3, filename.length());
         if (".gz".equals(ext)) {
            // Source file to unzip
            String sourceFile = _context.getFileUtils().getFolderPath(filename);
            // Target file or destination of the unziping
            String destFile = _context.getFileUtils().getFolderPath(filename.substring(0, filename.length() - 3));
            // Unzipping...
            boolean result = GunzipUtility.gunzip(sourceFile, destFile);
            if (result) {
               // Removing the old file (gz version)
               _context.getFileUtils().deleteFile(filename);
            }
            // Signaling
            if (_syncObserver != null) {
               _syncObserver.updatedFileSignal(filename.substring(0, filename.length() - 3));
            }
         }
      } else {
         if (_syncObserver != null) {
            _syncObserver.updatedFileSignal(filename);
         }
      }
      // Each saved file closes one pending download; the download-end signal fires only when no
      // fingerprint replies are outstanding either. Example: a sync of three files where two
      // differ ends with endOfSyncronizationDownload(3, 2, 0) after the second save.
      dataDownloadCount--;
      if (dataDownloadCount == 0 && syncCount == 0) {
         if (_syncObserver != null) {
            _syncObserver.endOfSyncronizationDownload(repSyncCount, repDownloadCount - errorsInDownload, errorsInDownload);
         }
      }
   }

   @Override
   public void handleDataMessage(ProtocolMessageItem packet, String data, byte[] incomingData, String fingerprint) {
      try {
         // Handling generic dispating of messages...
         if ("RM".equals(packet.command)) {
            // Rebuilds the dictionary from the server's list of names, one per line. Names already
            // known keep their old fingerprint; new ones are stored as "NULL" and downloaded at
            // once. Example: old {a, b} and a list of a and c keep a, request c, and delete b's
            // local file in the cleanup pass below.
            String[] chunks = data.trim().split("\n");
            PersistentDictionary oldDictionary = _syncDictionary;
            createDictionary();
            _syncDictionary.clear();
            for (int i = 0; i < chunks.length; i++) {
               String item = chunks[i];
               if (item != null && !("".equals(item))) {
                  if ( (oldDictionary != null) && (oldDictionary.getEntry(item) != null)) {
                     _syncDictionary.setEntry(item, oldDictionary.getEntry(item));
                  } else {
                     // Tracing that file doesn't have any stamp
                     _syncDictionary.setEntry(item, "NULL");
                     // In this way file is always updated
                     manager.setDataLayer();
                     ProtocolMessageItem msg = rpcInterface.msgDownloadData(item, _bundleId);
                     // Sending the control message and then the file
                     manager.setConnectionFlag(_CONN_TYPE_DOWNLOAD_FILES);
                     manager.sendSingleMessageAsynchronous(msg);
                     dataDownloadCount++;
                     repDownloadCount++;
                  }
               }
            }
            // The resource map's own fingerprint is stored so later syncs can tell when the
            // server's list has changed.
            _syncDictionary.setEntry(__RESOURCEMAP_FILE_NAME, fingerprint);
            saveDictionary();
            // Running Cleaner
            if (oldDictionary != null) {
               // Cleanup of names no longer listed: the local file is deleted, and with
               // auto-uncompress also a leftover ".gz" copy. Names that fail the storage check are
               // never deleted.
               if (oldDictionary.getKeys() != null) {
                  Set<Object> keys = oldDictionary.getKeySet();
                  Iterator<Object> it = keys.iterator();
                  while (it.hasNext()) {
                     String key = (String) it.next();
                     if (key != null && isStorageRelative(key)) {
                        if (_syncDictionary.getEntry(key) == null) {
                           if (_context.getFileUtils().existsFile(key))
                              _context.getFileUtils().deleteFile(key);
                           if (_autouncompress) {
                              if (_context.getFileUtils().existsFile(key + ".gz"))
                                 _context.getFileUtils().deleteFile(key + ".gz");
                           }
                        }
                     }
                  }                  
               }
            }
         } else if ("FNF".equals(packet.command)) {
            if (_syncObserver != null) {
               _syncObserver.fileNotExist(packet.payload.elementAt(0));
            }
            dataDownloadCount--;
            errorsInDownload++;
            // A missing file counts as a finished download and an error, so the final report gives
            // successful downloads as repDownloadCount minus errorsInDownload.
            if (dataDownloadCount == 0 && syncCount == 0 && _syncObserver != null) {
               _syncObserver.endOfSyncronizationDownload(repSyncCount, repDownloadCount - errorsInDownload, errorsInDownload);
            }
         } else if ("BF".equals(packet.command)) {
            // A bundle file arrive, it must be an mime multipart block
            String boundary = "\r\n--xjnxhxjhsh\r\n";
            int length = boundary.length();
            int offset = 0, result;
            // Fingerprints arrive as one '|'-separated string matched to parts by position. The
            // loop stops on a boundary at position 0 or no boundary, so trailing data after the
            // last boundary is not saved. Each next search starts length minus one bytes past the
            // match.
            String[] fpArray = fingerprint.split("\\|");
            int index = 0;
            while ( (result = getFirstOccurrence(incomingData, boundary, offset)) > 0) {
               String filename = saveFileBundle(incomingData, offset, result - offset, fpArray[index]);
               offset = result + length - 1;
               if (_syncObserver != null) {
                  _syncObserver.updatedFileSignal(filename);
               }
               index++;
            }
         } else if ("RF".equals(packet.command)) {
            // A single file reply is saved only when the payload holds exactly one name; replies
            // with any other size are ignored.
            if (packet.payload.size() == 1) {
               String filename = packet.payload.elementAt(0);
               saveFile(filename, incomingData, fingerprint);
               System.out.println(" + Sync: Resource and creating file " + filename + " FP: " + fingerprint);
               if (_syncObserver != null) {
                  _syncObserver.updatedFileSignal(filename);
               }
            }
         } else if ("DF".equals(packet.command) && packet.payload.size() == 1) {
            // Deleting files commands: DF filename
            String filename = packet.payload.elementAt(0);
            if (isStorageRelative(filename))
               _context.getFileUtils().deleteFile(filename);
         } else {
            // Message reserved to another filter...
            if (_responseHandlerDelegate != null)
               _responseHandlerDelegate.handleDataMessage(packet, data, incomingData, fingerprint);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override
   public void handleSignalingMessage(ProtocolMessageItem packet) {
      try {
         if ("FP".equals(packet.command)) {
            // Received the server fingerprint of a file
            if (packet.payload.size() >= 2) {
               String filename = packet.payload.elementAt(0);
               String fingerprint = packet.payload.elementAt(1);
               // Make sure the dictionary is ready
               if (_syncDictionary != null)
                  updateDictionary();
               // A download is requested only when a stored fingerprint exists and differs; a name
               // with no stored entry is reported as up to date. A changed resource map triggers a
               // full table reload instead of a file download.
               String storedFingerprint = _syncDictionary.getEntry(filename);
               if ( ( (storedFingerprint != null) && !(storedFingerprint.equals(fingerprint)))) {
                  if (_enableDataDownload) {
                     if ((__RESOURCEMAP_FILE_NAME).equals(filename)) {
                        System.err.println("Resourcemap:" + filename + " FP:" + fingerprint + " SFP:" + storedFingerprint);
                        createSyncTable();
                     } else {
                        // The file has been changed and must be resynced...
                        manager.setDataLayer();
                        ProtocolMessageItem msg = rpcInterface.msgDownloadData(filename, _bundleId);
                        // Sending the control message and then the file
                        manager.setConnectionFlag(_CONN_TYPE_DOWNLOAD_FILES);
                        manager.sendSingleMessageAsynchronous(msg);
                        dataDownloadCount++;
                        repDownloadCount++;
                     }
                  }
               } else {
                  if (_syncObserver != null) {
                     _syncObserver.upTodateSignal(filename);
                  }
               }
            }
            // Every FP reply, even one with too short a payload, closes one pending check. When
            // the last arrives, the download-end signal fires only if no downloads are pending,
            // and endOfSyncronization always fires.
            syncCount--;
            if (syncCount == 0) {
               if (dataDownloadCount == 0) {
                  if (_syncObserver != null) {
                     _syncObserver.endOfSyncronizationDownload(repSyncCount, repDownloadCount - errorsInDownload, errorsInDownload);
                  }
               }
               if (_syncObserver != null) {
                  _syncObserver.endOfSyncronization(repSyncCount);
               }
            }
         } else if ("FPB".equals(packet.command)) {
            if (packet.payload.size() >= 2) {
               if (_syncDictionary != null)
                  updateDictionary();
               Vector<String> fileList = new Vector<String>();
               // Payload element 0 is skipped and pairs follow it: a payload of size 5 holds two
               // files, at indices 1 and 2 and at 3 and 4.
               int numberOfFiles = (packet.payload.size() - 1) / 2;
               for (int i = 0; i < numberOfFiles; i++) {
                  String filename = packet.payload.elementAt(2 * i + 1 + 0);
                  String fingerprint = packet.payload.elementAt(2 * i + 1 + 1);
                  String storedFingerprint = _syncDictionary.getEntry(filename);
                  if ( ( (storedFingerprint != null) && !(storedFingerprint.equals(fingerprint)))) {
                     if (_enableDataDownload) {
                        if ((__RESOURCEMAP_FILE_NAME).equals(filename)) {
                           if (_refreshResourcemap) {
                              createSyncTable();
                           }
                        } else {
                           // Changed files are collected only in multipart mode and are fetched
                           // together in one bundle request after the loop.
                           if (_enableDownloadMimeMultipart) {
                              fileList.add(filename);
                              System.out.println(" + Sync: Reloading file: " + filename + " -> IT HAS BEEN CHANGED");
                              dataDownloadCount++;
                              repDownloadCount++;

                           }
                        }
                     }
                  } else {
                     if (_syncObserver != null) {
                        _syncObserver.upTodateSignal(filename);
                     }
                  }
                  syncCount--;
               }
               if (fileList.size() > 0) {
                  // Requesting the bundle of files that has been changed.
                  manager.setDataLayer();
                  ProtocolMessageItem msg = rpcInterface.msgDownloadDataFileBundle(fileList, _bundleId);
                  // Sending the control message and then the file
                  manager.setConnectionFlag(_CONN_TYPE_DOWNLOAD_FILES);
                  manager.sendSingleMessageAsynchronous(msg);
               }
               fileList.clear();
               // Unlike FP, this signals the end after every bundle reply of two or more elements,
               // without waiting for syncCount to reach zero.
               if (_syncObserver != null) {
                  _syncObserver.endOfSyncronization(repSyncCount);
               }
            }
         } else if ("DF".equals(packet.command)) {
            // Deleting files commands: DF filename
            if (packet.payload.size() == 1) {
               String filename = packet.payload.elementAt(0);
               if (isStorageRelative(filename))
                  _context.getFileUtils().deleteFile(filename);
            }
         }

         // This check is separate from the chain above, so any command other than a one-name AF,
         // including FP, FPB and DF, is also passed to the delegate. AF marks a name with "NULL"
         // so that any real server fingerprint will differ.
         if ("AF".equals(packet.command) && packet.payload.size() == 1) {
            String filename = packet.payload.elementAt(0);
            _syncDictionary.setEntry(filename, "NULL");
         } else {
            // Message reserved to another filter...
            if (_responseHandlerDelegate != null)
               _responseHandlerDelegate.handleSignalingMessage(packet);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override
   public void handleControlMessage(ProtocolMessageItem packet) throws Exception {
      if (_responseHandlerDelegate != null)
         _responseHandlerDelegate.handleControlMessage(packet);
   }

   @Override
   public void handleErrorNotification() throws Exception {
      if (_syncObserver != null) {
         _syncObserver.syncronizationError(manager.getConnectionFlag());
      }
      // Message reserved to another filter...
      if (_responseHandlerDelegate != null)
         _responseHandlerDelegate.handleErrorNotification();
   }

   public void setEnableDownloadMimeMultipart(boolean value) {
      _enableDownloadMimeMultipart = value;
   }
   
}
