/*
 * Builds a FileUtils rooted at "/tmp/" plus the context's device id, creating that folder when
 * absent.
 */
package com.aldemex.communications.file;

import com.aldemex.communications.context.CommunicationsContext;

import java.io.File;

public class TestFileUtil {

	protected static FileUtils __instance = null;
	protected static String __folderName = "/tmp/";

	public static synchronized FileUtils getInstance(CommunicationsContext _context) {

		// No separator is added, so device id "abc" gives "/tmp/abc".
		String folderName = __folderName + _context.getDeviceId();
		FileUtils utils = new FileUtils(folderName);

		File f = new File(folderName);
		if (!f.exists()) {
			System.err.println("Folder NAME:" + folderName);
			// mkdir creates only the last folder, so "/tmp/" must already exist.
			f.mkdir();
		}
		return utils;
	}

}
