/*
 * Buffers byte chunks in memory and appends them to a bucket file under the _wbdb folder through
 * the context's file utilities. Callers append data, then call flush, which creates the folder and
 * file if needed and writes the buffer (gzip-compressed, since compression is always on). It then
 * clears the buffer and calls the overridable maximumSizeExceeded hook when the estimated file
 * size passes the limit.
 */
package com.aldemex.communications.storage;

import com.aldemex.communications.context.CommunicationsContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

public class StorageBucket
{

    public static final String __EVENT_FOLDER = "_wbdb";

    protected CommunicationsContext _context;

    protected String _bucketName;

    /**
     * Size limit in bytes, copied into _maximumSize by the constructor and checked at the end of
     * each flush.
     */
    protected static final int __MAXIMUM_FILE_SIZE = 25000;

    protected ByteArrayOutputStream memoryBucket;
    long _maximumSize;

    boolean _gzipCompression;

    public StorageBucket(CommunicationsContext context, String bucketName)
    {
        _context = context;

        // Compression is always switched on here, so the stored name always gains a suffix:
        // "events" becomes "events.gz".
        _gzipCompression = true;
        if (_gzipCompression) {
            _bucketName = bucketName + ".gz";
        } else {
            _bucketName = bucketName;
        }

        memoryBucket = new ByteArrayOutputStream();
        _maximumSize = __MAXIMUM_FILE_SIZE;
    }

    public void appendItem(byte[] chunk) throws IOException
    {
        memoryBucket.write(chunk);
    }

    public void appendItemFromBuffer(String contents, int length) throws IOException
    {
        // length counts characters, not bytes, and must lie between zero and contents.length(), or
        // substring throws; getBytes then encodes with the platform default charset.
        String chunk = contents.substring(0, length);
        byte[] bChunk = chunk.getBytes();
        memoryBucket.write(bChunk);
    }

    public String getBucketName()
    {
        return _bucketName;
    }

    public void setBucketName(String _bucketName)
    {
        this._bucketName = _bucketName;

    }

    // Appends the buffered data to the bucket file, gzip-compressed when enabled
    public void flush() throws IOException
    {
        String pathFolder = __EVENT_FOLDER;
        String path = pathFolder + "/" + _bucketName;

        // The folder is created first so the file created below has a parent to live in.
        if (!existsFile(pathFolder))
        {
            _context.getFileUtils().createFolder(_context.getFileUtils().getFolderPath(pathFolder));
        }

        if (!existsFile(path))
        {
            createFile(path);
        }

        String resultPath = _context.getFileUtils().getFolderPath(path);
        // Opened in append mode, so earlier flushes stay in the file.
        FileOutputStream fileOutput = new FileOutputStream(resultPath, true);
        long currentSize = new File(resultPath).length();
        if (_gzipCompression) {
            byte[] bytes = memoryBucket.toByteArray();

            // Each flush writes a complete gzip member after any earlier ones, so the file becomes
            // a sequence of concatenated gzip members.
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(fileOutput);
            gzipOutputStream.write(bytes);
            gzipOutputStream.flush();
            gzipOutputStream.close();
            // Adds the uncompressed buffer size: a 20000-byte file plus a 6000-byte buffer gives
            // 26000, which exceeds 25000 and calls the hook.
            currentSize += memoryBucket.size();
        } else {
            fileOutput.write(memoryBucket.toByteArray());
            currentSize += memoryBucket.size();
        }

        resetMemoryBuffer();
        if (currentSize > _maximumSize)
        {
            maximumSizeExceeded();
        }
        resetMemoryBuffer();
    }

    public void cleanup()
    {
        _context.getFileUtils().deleteFile(_bucketName);
    }

    /**
     * Empty by default; subclasses can override it to react when a flush pushes the bucket past
     * its limit.
     */
    public void maximumSizeExceeded()
    {
    }

    protected void resetMemoryBuffer()
    {
        if (memoryBucket != null)
        {
        	memoryBucket.reset();
        }

    }

    boolean existsFile(String path)
    {
        boolean res = _context.getFileUtils().existsFile(path);
        return res;
    }

    void createFile(String path) throws IOException
    {
        byte[] emptyData = new byte[0];
        _context.getFileUtils().createFile(path, emptyData);
    }

    public Vector<String> getBucketFiles()
    {
        Vector<String> fileNames = _context.getFileUtils().getFilesInFolder(__EVENT_FOLDER);
        Vector<String> result = new Vector<String>();

        for (String item : fileNames)
        {
            // Uses a substring match, so any file whose name contains the bucket name, such as
            // "events.gz.1", is included.
            if (item.contains(_bucketName))
            {
                result.add(item);
            }
        }

        return result;
    }

    public long bucketSize(){
        return 0;
    }
}
