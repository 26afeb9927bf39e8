/*
 * Checks FileUtil's path builders against the started activity's files and cache directories and
 * against external storage. It then creates parent directories, copies a directory tree and a
 * stream, reads files and streams back, and deletes a tree. GameHost.start runs first because the
 * expected paths come from the started activity's directories.
 */
package com.aldemex.gameengine.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.aldemex.gameengine.GameHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

	@Test
	public void pathsCopiesReadsAndDeletes() throws Exception {
		Activity a = GameHost.start().get();
		String files = a.getFilesDir().getPath();
		assertEquals(files + "/save/a.dat", FileUtil.getInternalFilePath("save/a.dat"));
		// A leading slash yields the same path, with no doubled separator.
		assertEquals(files + "/save/a.dat", FileUtil.getInternalFilePath("/save/a.dat"));
		assertEquals(a.getCacheDir() + "/c.tmp", FileUtil.getCacheFilePath("c.tmp"));
		assertEquals(Environment.getExternalStorageDirectory() + "/e/f.txt", FileUtil.getExternalFilePath("/e/f.txt"));
		assertEquals(Environment.getExternalStorageDirectory() + "/e/f.txt", FileUtil.getExternalFile("e/f.txt").getPath());

		// Only the parent directories are created; the file named at the end of the path is not.
		FileUtil.createFilePaths(FileUtil.getInternalFilePath("save/deep/a.dat"));
		assertTrue(FileUtil.getInternalFile("save/deep").isDirectory());
		assertFalse(FileUtil.getInternalFile("save/deep/a.dat").exists());

		// 20000 bytes from a seeded Random, so file and stream copies are checked on the same
		// non-trivial content on every run.
		byte[] big = new byte[20000];
		new Random(1).nextBytes(big);
		Files.write(FileUtil.getInternalFile("save/deep/a.dat").toPath(), "hello".getBytes());
		Files.write(FileUtil.getInternalFile("save/top.bin").toPath(), big);
		// Copying a directory must recurse: both the nested deep/a.dat and the top-level top.bin
		// arrive under copy.
		FileUtil.copy(FileUtil.getInternalFilePath("save"), FileUtil.getCacheFilePath("copy"));
		assertArrayEquals("hello".getBytes(), FileUtil.readFile(FileUtil.getCacheFile("copy/deep/a.dat")));
		assertArrayEquals(big, FileUtil.readFile(FileUtil.getCacheFile("copy/top.bin")));
		// Reading a missing file gives null rather than throwing.
		assertNull(FileUtil.readFile(FileUtil.getCacheFile("copy/none")));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileUtil.copy(new ByteArrayInputStream(big), out);
		assertArrayEquals(big, out.toByteArray());
		assertArrayEquals(big, FileUtil.readStream(new ByteArrayInputStream(big)));
		// A null stream also reads as null.
		assertNull(FileUtil.readStream(null));

		// Deleting the copied tree removes it entirely while the source save directory stays in
		// place.
		FileUtil.deleteDir(FileUtil.getCacheFilePath("copy"));
		assertFalse(FileUtil.getCacheFile("copy").exists());
		assertTrue(FileUtil.getInternalFile("save/top.bin").exists());
	}
}
