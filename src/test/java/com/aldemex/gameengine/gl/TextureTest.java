/*
 * Tests texture loading through AndroidInterface and Texture under Robolectric, with
 * GLUtils.texImage2D shadowed to record the uploaded bitmap. Images are encoded in memory with
 * ImageIO. The tests check the size that AndroidInterface reports for the last image loaded from
 * files (extension lookup and missing files), assets, raw data and updates. They also check that
 * Texture's stream and Bitmap constructors upload the image, and that a PVR header is read field
 * by field with the data after it returned.
 */
package com.aldemex.gameengine.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import com.aldemex.cinterface.AndroidInterface;
import com.aldemex.gameengine.GameHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextureTest.UploadRecordingGLUtils.class)
public class TextureTest {

	/** The device's GLUtils, remembering the last bitmap uploaded with texImage2D. */
	@Implements(GLUtils.class)
	public static class UploadRecordingGLUtils {
		/**
		 * Static, so it survives between tests; the test that reads it sets it to null first.
		 */
		static Bitmap uploaded;

		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			uploaded = bitmap;
		}
	}

	/**
	 * Encodes a black RGB image of the given size in the given format.
	 */
	private static byte[] image(String format, int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}

	private static void assertLastSize(int w, int h) {
		// The sizes are compared as floats with zero tolerance, so they must match exactly.
		assertEquals(w, AndroidInterface.getLastTextureLoadedWidth(), 0f);
		assertEquals(h, AndroidInterface.getLastTextureLoadedHeight(), 0f);
	}

	@Test
	public void filesAndDataGiveTheSizeOfTheLastImageLoaded() throws Exception {
		GameHost.start();
		File dir = Files.createTempDirectory("textures").toFile();
		Files.write(new File(dir, "a.png").toPath(), image("png", 4, 2));
		Files.write(new File(dir, "a.jpg").toPath(), image("jpg", 6, 3));
		Files.write(new File(dir, "b.jpg").toPath(), image("jpg", 5, 7));

		// Both a.png and a.jpg exist; the expected 4 x 2 is the PNG's size, so the PNG is tried
		// first.
		AndroidInterface.getTextureFile(dir + "/a"); // .png comes before .jpg
		assertLastSize(4, 2);
		// Only b.jpg exists, so the lookup must fall through to the JPEG.
		AndroidInterface.getTextureFile(dir + "/b");
		assertLastSize(5, 7);
		AndroidInterface.getTextureFile(dir + "/a.jpg");
		assertLastSize(6, 3);
		// A missing file leaves the previous size of 6 x 3 in place, whereas updateTextureFile on
		// a missing file further down resets it to 0 x 0.
		AndroidInterface.getTextureFile(dir + "/none");
		assertLastSize(6, 3);
		// A name without a directory resolves to the app asset, so the expected size is read from
		// that asset file itself.
		AndroidInterface.getTextureFile("splash_vertical"); // the asset
		BufferedImage splash = ImageIO.read(new File("src/main/assets/splash_vertical.jpg"));
		assertLastSize(splash.getWidth(), splash.getHeight());

		byte[] data = image("png", 9, 8);
		AndroidInterface.getTextureData(data, data.length, 9, 8);
		assertLastSize(9, 8);
		AndroidInterface.updateTextureFile(dir + "/b");
		assertLastSize(5, 7);
		AndroidInterface.updateTextureFile(dir + "/none");
		assertLastSize(0, 0);
	}

	@Test
	public void streamAndBitmapConstructorsUploadTheImage() throws Exception {
		// Cleared first so that the assertions cannot pass on a bitmap left by another test.
		UploadRecordingGLUtils.uploaded = null;
		new Texture(new ByteArrayInputStream(image("png", 3, 5)), Texture.BMP, 0);
		assertEquals(3, UploadRecordingGLUtils.uploaded.getWidth());
		assertEquals(5, UploadRecordingGLUtils.uploaded.getHeight());

		Bitmap bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		new Texture(bmp);
		// The very Bitmap passed in is uploaded, not a copy of it.
		assertSame(bmp, UploadRecordingGLUtils.uploaded);
	}

	@Test
	public void pvrHeaderGivesTheSizeAndTheDataFollowingIt() {
		// Thirteen little-endian ints make the 52-byte header, in the order asserted below: header
		// size, height 16, width 8, mipmap count, flags, data size 32, bit count, four masks, the
		// dwPVR field and surface count. Thirty-two data bytes numbered 1 to 32 follow.
		ByteBuffer pvr = ByteBuffer.allocate(52 + 32).order(ByteOrder.LITTLE_ENDIAN);
		pvr.putInt(52).putInt(16).putInt(8).putInt(1).putInt(Texture.OGL_PVRTC4 | 0x8000).putInt(32).putInt(4)
				.putInt(0).putInt(0).putInt(0).putInt(1).putInt(0x21525650).putInt(1);
		for (int i = 0; i < 32; i++)
			pvr.put((byte) (i + 1));

		PVR_Texture_Header h = new PVR_Texture_Header(new DataInputStream(new ByteArrayInputStream(pvr.array())));
		assertArrayEquals(new int[] {52, 16, 8, 1, Texture.OGL_PVRTC4 | 0x8000, 32, 4, 0, 0, 0, 1, 0x21525650, 1},
				new int[] {h.dwHeaderSize, h.dwHeight, h.dwWidth, h.dwMipMapCount, h.dwpfFlags, h.dwTextureDataSize,
						h.dwBitCount, h.dwRBitMask, h.dwGBitMask, h.dwBBitMask, h.dwAlphaBitMask, h.dwPVR, h.dwNumSurfs});

		// createFromStream must skip the 52 header bytes and return exactly the 32 bytes after
		// them.
		byte[] data = Texture.createFromStream(new ByteArrayInputStream(pvr.array()), Texture.PVR);
		assertArrayEquals(Arrays.copyOfRange(pvr.array(), 52, 84), data);
		// The reported width is 8 and the height 16, taken from dwWidth and dwHeight even though
		// height comes first in the header.
		assertLastSize(8, 16);
	}
}
