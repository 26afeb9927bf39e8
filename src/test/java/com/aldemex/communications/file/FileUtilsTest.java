/*
 * Tests FileUtils, which resolves relative paths under a base folder and reads, writes, copies,
 * renames and deletes files there, plus storing contents through a codec. The first test walks one
 * file tree through its whole life, including the failing cases: renaming or deleting a missing
 * file returns false, copying onto a folder does not throw, and reading a missing file yields an
 * empty array. The second test checks that an encoded write leaves the caller's array unchanged
 * and no temporary file behind.
 */
package com.aldemex.communications.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.aldemex.communications.security.StringXORCharCodec;

import java.io.ByteArrayInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void filesAreCreatedReadRenamedAndDeletedUnderTheBase() throws Exception {
		FileUtils files = new FileUtils(tmp.getRoot().getAbsolutePath());
		// The missing folders a and a/b are expected to be created on the way.
		files.createFile("a/b/data.bin", new byte[] { 9, 8, 7 });
		assertTrue(files.existsFile("a/b/data.bin"));
		assertEquals(tmp.getRoot().getAbsolutePath() + "/a/b/data.bin", files.getFolderPath("a/b/data.bin"));
		assertArrayEquals(new byte[] { 9, 8, 7 }, files.getDataFileContents("a/b/data.bin"));
		// The three-argument form places the name inside the given folder, so the file ends up at
		// docs/b.txt.
		files.createFile("b.txt", "docs", new byte[] { 6 });
		assertArrayEquals(new byte[] { 6 }, files.getDataFileContents("docs/b.txt"));

		files.copyFile(new ByteArrayInputStream("first\nsecond\n".getBytes("UTF-8")), "a/lines.txt");
		// Line indexes start at 0, so index 1 is the second line.
		assertEquals("second", files.getLineContents("a/lines.txt", 1));
		assertEquals("first\nsecond\n", files.getStringFileContents("a/lines.txt"));
		files.copyFile(new ByteArrayInputStream("{\"name\":\n\"a\u00f1o\"}".getBytes("UTF-8")), "a/strings.json");
		// The UTF-8 reader must keep both the embedded newline and the two-byte ñ intact.
		assertEquals("{\"name\":\n\"a\u00f1o\"}", files.getStringFileContentsUTF8("a/strings.json"));

		assertTrue(files.renameFile("a/lines.txt", "a/b/moved.txt"));
		assertFalse(files.existsFile("a/lines.txt"));
		assertFalse(files.renameFile("a/lines.txt", "a/b/again.txt"));
		assertFalse(files.deleteFile("a/lines.txt"));
		// a folder in the way of a copy is reported, and the run goes on
		files.copyFile(new ByteArrayInputStream(new byte[] { 1 }), "a/b");
		// The TreeSet sorts the listing so the check does not depend on directory order; the
		// failed copy onto a/b added nothing to it.
		assertEquals("[data.bin, moved.txt]", new java.util.TreeSet<String>(files.getFilesInFolder("a/b")).toString());

		files.deleteFile("a/b/data.bin");
		assertFalse(files.existsFile("a/b/data.bin"));
		// cleanupStorage is expected to remove the files but keep the folder a/b.
		files.cleanupStorage();
		assertFalse(files.existsFile("a/b/moved.txt"));
		assertTrue(files.existsFolder("a/b"));
		assertArrayEquals(new byte[0], files.getDataFileContents("missing"));
	}

	@Test
	public void encodedContentsAreStoredEncryptedAndReadBackPlain() throws Exception {
		FileUtils files = new FileUtils(tmp.getRoot().getAbsolutePath());
		StringXORCharCodec codec = new StringXORCharCodec("KEY");
		byte[] plain = "saved game".getBytes();
		files.setEncodedFileContents(codec, "save.dat", plain);

		// The plaintext array still holds its original text after the call, so the encoding did
		// not overwrite it in place.
		assertEquals("saved game", new String(plain));
		assertNotEquals("saved game", new String(files.getDataFileContents("save.dat")));
		// No "save.dat.tmp" may remain once the write has finished.
		assertFalse(files.existsFile("save.dat.tmp"));
		assertEquals("saved game", new String(files.getEncodedFileContents(codec, "save.dat")));
	}
}
