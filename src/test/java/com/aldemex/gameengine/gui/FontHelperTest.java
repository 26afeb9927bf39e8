/*
 * Checks that generateTypoGlyphs returns CTOTVAR floats for each of 100 glyphs packed into a 64 x
 * 64 texture. Glyphs sit left to right with a 2 px gap; a new row starts at x 0 with its y plus
 * height plus 2 no greater than the previous glyph's y. It then checks that getTextureTypo reports
 * the 64 x 32 atlas size it was asked for.
 */
package com.aldemex.gameengine.gui;

import static com.aldemex.gameengine.gui.FontHelper.CGLYPH;
import static com.aldemex.gameengine.gui.FontHelper.CHEIGHT;
import static com.aldemex.gameengine.gui.FontHelper.CTEXTX;
import static com.aldemex.gameengine.gui.FontHelper.CTEXTY;
import static com.aldemex.gameengine.gui.FontHelper.CTOTVAR;
import static com.aldemex.gameengine.gui.FontHelper.CWIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldemex.cinterface.AndroidInterface;
import com.aldemex.gameengine.gl.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FontHelperTest {

	@Test
	public void glyphsAreLaidOutInRowsInsideTheTextureAndTheAtlasIsUploaded() {
		float[] g = AndroidInterface.generateTypoGlyphs("sans-serif", 100, 20f, 64, 64);
		assertEquals(100 * CTOTVAR, g.length);
		int rows = 1;
		for (int i = 0; i < 100; i++) {
			// c is glyph i's offset in the array and p the previous glyph's offset.
			int c = i * CTOTVAR, p = c - CTOTVAR;
			assertEquals(i, (int) g[c + CGLYPH]);
			assertTrue(g[c + CWIDTH] >= 1 && g[c + CHEIGHT] >= 2);
			assertTrue(g[c + CTEXTX] + g[c + CWIDTH] + 2 <= 64 && g[c + CTEXTY] >= 0);
			// An x of 0 after the first glyph marks the start of a new row.
			if (i > 0 && g[c + CTEXTX] == 0) {
				rows++;
				assertTrue(g[c + CTEXTY] + g[c + CHEIGHT] + 2 <= g[p + CTEXTY]);
			} else if (i > 0) {
				// Within a row each glyph starts exactly at the previous glyph's x plus its width
				// plus 2.
				assertEquals(g[p + CTEXTX] + g[p + CWIDTH] + 2, g[c + CTEXTX], 0f);
			}
		}
		// 100 glyphs at 20f cannot fit in one row 64 px wide, so the layout must have wrapped at
		// least once.
		assertTrue(rows > 1);

		Texture.flamebitTextureWidth = Texture.flamebitTextureHeight = 0;
		// Asks for a 64 x 32 atlas, and the last loaded size must report exactly that.
		AndroidInterface.getTextureTypo("sans-serif", 20f, g, 100, 64, 32);
		assertEquals(64, AndroidInterface.getLastTextureLoadedWidth(), 0f);
		assertEquals(32, AndroidInterface.getLastTextureLoadedHeight(), 0f);
	}
}
