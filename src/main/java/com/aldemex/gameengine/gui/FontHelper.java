package com.aldemex.gameengine.gui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.aldemex.gameengine.GameEngine;
import com.aldemex.gameengine.gl.Texture;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * Clase que genera una textura a partir de los datos de una tipografía
 */

public class FontHelper {
	/**
	 * Offsets inside each glyph's block of CTOTVAR (9) floats; glyph i occupies result[i*9] to
	 * result[i*9+8].
	 */
	public static final int CGLYPH = 0;
	public static final int CTEXTX = 1;
	public static final int CTEXTY = 2;
	public static final int CWIDTH = 3;
	public static final int CHEIGHT = 4;
	public static final int CDESPX = 5;
	public static final int CDESPY = 6;
	public static final int CADVX = 7;
	public static final int CADVY = 8;
	public static final int CTOTVAR = 9;
	
	/**
	 * Genera los datos para generar una textura a partir de una tipografía
	 * @param typoName Nombre de la tipografía
	 * @param totalGlyphs Número de letras de la tipografía que se generan
	 * @param fontSize Tamaño de la tipografía
	 * @param width Ancho de la textura
	 * @param height Largo de la textura
	 * @return - Un array de datos con 9 valores por cada posicion del array total:
	 * 			0- Valor del caracter de la letra
	 * 			1- Posición de la textura en X
	 * 			2- Posición de la textura en Y
	 * 			3- Ancho de la letra
	 * 			4- Alto de la letra
	 * 			5- Posicion x de la letra con respecto al punto de origen de la textura
	 * 			6- Posicion y de la letra con respecto al punto de origen de la textura
	 * 			7- Avance en x de la letra con respecto al punto de origen de la textura
	 * 			8- Avance en y de la letra con respecto al punto de origen de la textura
	 */
	public static float[] generateTypoGlyphs(String typoName, int totalGlyphs, float fontSize, int width, int height)  {
		
		// A null Locale makes String.format apply no localisation.
		Log.d("getTextureTypo", String.format(null, "generateTypoGlyphs: %s,%.1f", new Object[]{typoName, fontSize}));
		
		Typeface tf = null;
		try {
			tf = Typeface.create(typoName, Typeface.NORMAL);
		} catch (Exception e) {
			Log.wtf("GUIFont", "Error cargando fuente", e);
		}
		
		// Returns null when the typeface cannot be created, so callers must check.
		if (tf == null) {
			return null;
		}
		float[] result = new float[totalGlyphs*CTOTVAR];
		Paint mTextPaint;
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setStrokeWidth(0);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setTypeface(tf);
		mTextPaint.setTextSize(fontSize);
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		mTextPaint.getFontMetrics();
		Rect bounds = new Rect();
		// One slot is enough because only the first char's advance is stored.
		float[] widths = new float[1];
		int cont;
		float pointX = 0;
		// Starting at 1 leaves one pixel row before the first line of glyphs.
		float pointY = 1;
		float maxSizeHeight = 0;
		char[] theChars;
		int l;
		for (int i = 0; i < totalGlyphs; i++) {
			cont = i*CTOTVAR;
			// Glyph i is code point i, so glyphs cover 0 to totalGlyphs-1; above 0xFFFF toChars
			// gives two chars and only the first is stored.
			theChars = Character.toChars(i);
			l = theChars.length;
			
			mTextPaint.getTextBounds(theChars, 0, l, bounds);
			result[cont+CGLYPH] = theChars[0]; //Caracter
			result[cont+CWIDTH] = bounds.width()+1; //TODO Comprobar esto
			result[cont+CHEIGHT] = bounds.height()+1; //TODO Comprobar esto
			result[cont+CDESPX] = 0; //TODO Sacar dato correcto
			result[cont+CDESPY] = - bounds.bottom; //TODO Comprobar esto
			mTextPaint.getTextWidths(theChars, 0, l, widths); //Calculo de los avances
			result[cont+CADVX] = widths[0];
			result[cont+CADVY] = - 0; //En x solo se avanza
			
			// Wraps when the glyph plus 2 pixels of spacing passes the texture width, e.g. width
			// 256, pointX 240 and glyph width 20 give 262; the next row starts below the tallest
			// cell of the current row.
			if (result[cont+CWIDTH]+pointX+2 > width) {
				pointX = 0;
				pointY += maxSizeHeight;
				maxSizeHeight = 0;
			}
			result[cont+CTEXTX] = pointX;
			// Y is measured from the bottom of the texture, e.g. height 256, pointY 1 and glyph
			// height 12 give 243.
			result[cont+CTEXTY] = height - (pointY + result[cont+CHEIGHT]);
			
			// The increment comes after CTEXTY is set, so the stored height is one more than the
			// height used for the position.
			result[cont+CHEIGHT]++; //Para margen
			// Row height includes 2 extra pixels of spacing below each cell.
			float thisHeight = (result[cont+CHEIGHT]+2);
			if (thisHeight > maxSizeHeight) {
				maxSizeHeight = thisHeight;
			}
			
			pointX += result[cont+CWIDTH]+2;
		}
		return result;
	}

	/**
	 * Rellena la textura Opengl con los datos proporcionados
	 * @param typoName Nombre de la tipografía
	 * @param fontSize Tamaño de la tipografía
	 * @param result - Un array de datos con 9 valores por cada posicion del array total:
	 * 			0- Valor del caracter de la letra
	 * 			1- Posición de la textura en X
	 * 			2- Posición de la textura en Y
	 * 			3- Ancho de la letra
	 * 			4- Alto de la letra
	 * 			5- Posicion x de la letra con respecto al punto de origen de la textura
	 * 			6- Posicion y de la letra con respecto al punto de origen de la textura
	 * 			7- Avance en x de la letra con respecto al punto de origen de la textura
	 * 			8- Avance en y de la letra con respecto al punto de origen de la textura
	 * @param totalGlyphs Número de letras de la tipografía que se generan
	 * @param width Ancho de la textura
	 * @param height Alto de la textura
	 */
	public static void getTextureTypo(String typoName, float fontSize, float[] result, int totalGlyphs, float width, float height) {
		
		Log.d("FontHelper", String.format(null, "getTextureTypo: %s,%.1f", new Object[]{typoName, fontSize}));
		Typeface tf = null;
		try {
			tf = Typeface.create(typoName, Typeface.NORMAL);
		} catch (Exception e) {
			Log.wtf("GUIFont", "Error cargando fuente", e);
		}
		
		if (tf == null) {
			return;
		}
		
		Paint mTextPaint;
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setStrokeWidth(0);
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setTypeface(tf);
		mTextPaint.setTextSize(fontSize);
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		
		
		// The float size is truncated to whole pixels.
		Bitmap bmp = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		mTextPaint.setColor(Color.WHITE);
		
		int cont;
		char[] theChars;
		int l;
		float textX, textY;
		for (int i = 0; i < totalGlyphs; i++) {
			cont = i*CTOTVAR;
			// Code points are read back from CGLYPH, so result must come from generateTypoGlyphs
			// with the same totalGlyphs.
			theChars = Character.toChars((int)result[cont+CGLYPH]);
			l = theChars.length;
			textX = result[cont+CTEXTX];
			textY = result[cont+CTEXTY];
			// drawText takes the baseline as y, so the cell height and descent offset are added to
			// the cell position; x is shifted one pixel left.
			canvas.drawText(theChars, 0, l, textX-1, textY + result[cont+CHEIGHT] + result[cont+CDESPY], mTextPaint);
		}
		
		// Uploads into the texture currently bound, so this must run on the thread that owns the
		// GL context.
		Texture.uploadFromBitmap(bmp);		
	}
	
	private static String savePhoto(Bitmap bmp) {
		
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    path.mkdirs();
		
		Calendar c = Calendar.getInstance();
		String date = fromInt(c.get(Calendar.MONTH))
		        + fromInt(c.get(Calendar.DAY_OF_MONTH))
		        + fromInt(c.get(Calendar.YEAR))
		        + fromInt(c.get(Calendar.HOUR_OF_DAY))
		        + fromInt(c.get(Calendar.MINUTE))
		        + fromInt(c.get(Calendar.SECOND));
		
		File imageFileName = new File(path, date + ".jpg");
		try {
		 	FileOutputStream out = new FileOutputStream(imageFileName);
		 	bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		 	out.flush();
		 	out.close();
		
		 	scanPhoto(imageFileName.toString());
		 	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageFileName.toString();
	}
	
	private static String fromInt(int val) {
		return String.valueOf(val);
	}
	
	private static void scanPhoto(String imageFileName) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    File f = new File(imageFileName);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    GameEngine.sharedEngine().mainActivity().sendBroadcast(mediaScanIntent);
	}
	
	
}
