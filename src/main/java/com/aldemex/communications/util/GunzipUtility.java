package com.aldemex.communications.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks a .gz file into another file.
 */
public class GunzipUtility {

	/**
	 * @return true when the whole source was unpacked into dst
	 */
	public static boolean gunzip(String src, String dst) {
		try {
			InputStream in = new GZIPInputStream(new FileInputStream(src));
			OutputStream out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
