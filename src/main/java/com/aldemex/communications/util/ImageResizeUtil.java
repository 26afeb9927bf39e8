package com.aldemex.communications.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * Scales an image file to w x h pixels and writes it to another file (or the same one), as PNG
 * when the destination name ends in ".png" and as JPEG otherwise.
 */
public class ImageResizeUtil {

	protected static boolean isPng(String filename) {
		return filename.toLowerCase().endsWith(".png");
	}

	/**
	 * Plain Java version (java.awt).
	 */
	public void scaleImage(String filename, String destinationfilename, int w, int h) {
		try {
			BufferedImage source = ImageIO.read(new File(filename));
			boolean png = isPng(destinationfilename);
			BufferedImage scaled = new BufferedImage(w, h,
					png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = scaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(source, 0, 0, w, h, null);
			g.dispose();
			ImageIO.write(scaled, png ? "png" : "jpg", new File(destinationfilename));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Android version (android.graphics).
	 */
	public void scaleImageAndroid(String filename, String destinationfilename, int w, int h) {
		try {
			Bitmap source = BitmapFactory.decodeFile(filename);
			Bitmap scaled = Bitmap.createScaledBitmap(source, w, h, true);
			FileOutputStream out = new FileOutputStream(destinationfilename);
			scaled.compress(isPng(destinationfilename) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
