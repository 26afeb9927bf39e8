/*
 * Builds absolute paths under the app's internal files, external storage and cache roots, and does
 * recursive directory creation, deletion and copying, plus whole-file and whole-stream reads. Each
 * path builder joins a root with a relative or slash-prefixed name, and the File variants wrap
 * those strings. The file and directory copies funnel into the stream copy, and the directory copy
 * recurses through the string overload.
 */
package com.aldemex.gameengine.io;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.aldemex.gameengine.GameEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Joins the engine context's internal files directory with file, adding a separator only when
     * file does not already start with one, so "save/a.dat" and "/save/a.dat" both give
     * <filesDir>/save/a.dat. file must be non-empty, since its first char is read.
     */
    public static String getInternalFilePath(String file) {
        final Context context = GameEngine.sharedEngine().getContext();
        final StringBuilder sbFileName = new StringBuilder();
        sbFileName.append(context.getFilesDir());
		
        // append separator if necessary
        if (file.charAt(0) != File.separatorChar) {
            sbFileName.append(File.separatorChar);
        }
        sbFileName.append(file);
        
        return sbFileName.toString();
    }
    
    public static File getInternalFile(String file)
    {
    	return new File(getInternalFilePath(file));
    }
    
    /**
     * Same joining rule as getInternalFilePath, rooted at the external storage directory; it needs
     * no engine context.
     */
    public static String getExternalFilePath(String file) {
        StringBuilder sbPath = new StringBuilder();
        sbPath.append(Environment.getExternalStorageDirectory());
        
        if (file.charAt(0) != File.separatorChar)
        {
        	sbPath.append(File.separatorChar);
        }
        sbPath.append(file);
		
        return sbPath.toString();
    }
     
    public static File getExternalFile(String file)
    {
    	return new File(getExternalFilePath(file));
    }
    
    /**
     * Same joining rule, rooted at the app's cache directory taken from the engine context.
     */
    public static String getCacheFilePath(String file) {
         final Context context = GameEngine.sharedEngine().getContext();
         final StringBuilder sb = new StringBuilder();
         sb.append(context.getCacheDir());
 		
         // appendar el separator si es necesario
         if (file.charAt(0) != File.separatorChar) {
             sb.append(File.separatorChar);
         }
         sb.append(file);
         return sb.toString();
     }
     
    public static File getCacheFile(String file)
    {
     	return new File(getCacheFilePath(file));
    }
    
    
    /**
     * Creates every missing directory above the last "/" in filePath, e.g. "/a/b/c.txt" creates
     * /a/b; a path with no "/" is created as a directory itself.
     */
    public static final void createFilePaths(String filePath) {
		int lastIndex = filePath.lastIndexOf("/");
		File dir = new File(lastIndex == -1 ? filePath : filePath.substring(0, lastIndex));
		dir.mkdirs();
	}

	public static void deleteDir(String dir){
		deleteDir(new File(dir));
	}
     
    /**
     * Deletes depth-first: plain files are removed, any other entry is recursed into, and the
     * directory itself is deleted last, once emptied. A missing path or a non-directory is left
     * untouched.
     */
    public static void deleteDir(File dir){
    	if(dir.exists() && dir.isDirectory())
    	{
    		Log.d("FILE", "delete dir: " + dir.getAbsolutePath());
    		File[] files = dir.listFiles();
    	    if( null != files) {
    	        for (int i = 0;  i < files.length;  i++) {
    	            if (files[i].isFile())
    	            {
    	            	files[i].delete();
    	            }
    	            else
    	            {
    	            	deleteDir(files[i]);
    	            }
    	        }
    	    }
    		dir.delete();
    	}
    }
    
    /**
     * Returns null when file does not exist; otherwise the buffer is sized from file.length() cast
     * to int, and the stream is closed in finally.
     */
    public static byte[] readFile(File file)
		    throws IOException
	{
		byte[] res = null;
		if (file.exists())
		{
		    int size = (int) file.length();
		    res = new byte[size];
		    FileInputStream fis = null;
		    try {
		        fis = new FileInputStream(file);
		        fis.read(res);
		    } finally {
		        if (fis != null)
		        {
		        	fis.close();
		        }        
		    }
		}
		return res;
	}
	
	/**
	 * Lee todos los bytes del stream
	 */
	public static byte[] readStream(InputStream in)
			throws IOException
	{
		// Returns null for a null stream. Otherwise copies 8 KB chunks until read returns -1 and
		// closes in even when reading fails, so the caller hands over ownership of the stream.
		byte[] res = null;
		if (in != null)
		{
			byte[] buffer = new byte[8192];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				int cnt = 0;
				while ((cnt = in.read(buffer)) != -1)
				{
					baos.write(buffer, 0, cnt);
				}
			}
			finally
			{
				in.close();
			}
			res = baos.toByteArray();
		}
		return res;
	}
	
	/**
	 * copia el archivo src en el archivo dest
	 */
	public static void copy(String src, String dest) throws IOException
	{
		final File srcFile = new File(src);
		final File destFile = new File(dest);
		copy(srcFile, destFile);
	}
	
	/**
	 * copia el archivo src en el archivo dest
	 */
	public static void copy(File src, File dest) throws IOException
	{
		// A missing src copies nothing. A file overwrites dest byte for byte; a folder creates
		// dest and recurses per child, e.g. src/x.png goes to dest/x.png.
		if (src.exists())
		{
			if (src.isFile())
			{
				final FileOutputStream fos = new FileOutputStream(dest);
				final FileInputStream fis = new FileInputStream(src);
				copy(fis, fos);
				fis.close();
				fos.close();
			}
			else // es una carpeta
			{
				dest.mkdirs();
				String destPath = dest.getAbsolutePath() + File.separatorChar;
				// copiar sus hijos recursivamente
				for (File f : src.listFiles())
				{
					copy(f.getAbsolutePath(), destPath + f.getName());
				}
			}
		}
	}
	
	/**
	 * vuelca src en dest
	 */
	public static void copy(InputStream src, OutputStream dest) throws IOException
	{
		// Copies in 8 KB chunks until end of stream; neither stream is closed, so the callers own
		// both.
		int cnt;
		byte[] buffer = new byte[8192];
		while ((cnt = src.read(buffer)) != -1)
		{
			dest.write(buffer, 0, cnt);
		}
	}
}
