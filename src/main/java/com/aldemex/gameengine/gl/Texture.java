package com.aldemex.gameengine.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;

import com.aldemex.gameengine.GameEngine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Factoría de texturas.
 * Para usarlo, en primer lugar se debe llamar a uno de los métodos de creación estáticos. 
 */
public class Texture implements GLObject {

	/* Anchura real textura */
	public static float flamebitTextureWidth;

	/* Altura real textura */
	public static float flamebitTextureHeight;

	
	// Constante para Texturas PVR
	public static final int PVR = 1;

	// Constante para Texturas BMP(no PVR)
	public static final int BMP = 0;

	/**
	 * Borra una textura.
	 */
	public void delete()
	{
		if (name != 0)
		{
			name = 0;
		}
	}

	/**
	 * Constructor
	 */
	public Texture() { }

	/**
	 * Constructor
	 */
	public Texture(byte[] data)
	{
		// The static loaders act on the texture currently bound to GL_TEXTURE_2D and on the static
		// size fields; this instance's name, width and height stay 0.
		createFromData(data);
	}

	/**
	 * Constructor.
	 * @param is Stream del que leer la textura
	 * @param type Tipo de imagen almacenada en el stream
	 * @param flags Flags, sin uso
	 */
	public Texture(InputStream is, int type, int flags)
	{
		// Like the data and file constructors, the image goes into the texture bound to
		// GL_TEXTURE_2D.
		uploadFromStream(is, type);
	}
	
	/**
	 * Constructor.
	 * @param bmp Bitmap de donde leer la textura
	 */
	public Texture(Bitmap bmp)
	{
		uploadFromBitmap(bmp);
	}
	
	/**
	 * Constructor.
	 * @param fileName Nombre del fichero de imagen de donde leer la textura
	 */
	public Texture(String fileName)
	{
		createFromFile(fileName);
	}

	/**
	 * Constructor.
	 * @param fileName Nombre del fichero de imagen de donde leer la textura
	 * @param texture Textura que forma parte de un atlas
	 * @param x Posición horizontal en el atlas
	 * @param y Posición vertical en el atlas
	 * @param width Ancho en el atlas
	 * @param height Alto en el atlas
	 */
	public Texture(String fileName, Texture texture, int x, int y, int width, int height)
	{
		createFromTexture(fileName, texture, x, y, width, height);
	}
	
	/**
	 * Constructor.
	 * @param name Nombre de la textura
	 * @param width Ancho de la textura
	 * @param height Alto de la textura
	 */
	public Texture(int name, int width, int height)
	{
		// Wraps a GL texture name that already exists; nothing is read or uploaded.
		this.name = name;
		this.width = width;
		this.height = height;
	}

	/**
	 * Carga una textura rellenándola con datos.
	 * @param data
	 */
	public static void createFromData(final byte[] data)
	{
		// Data passed here is always decoded as a Bitmap, never as PVR.
		uploadFromStream(new ByteArrayInputStream(data), BMP);
	}

	/**
	 * Actualiza el contenido de un pixel bufer con el contenido de un fichero
	 * @param fileName
	 */
	public static void updateFromFile(String fileName)
	{
		InputStream inputStream = null;
        int textureType = Texture.BMP;
        String baseName = fileName;
        
		// A name with a dot is opened as given, and PVR is chosen only for a ".pvr" ending; any
		// other extension goes through BitmapFactory.
		if(fileName.indexOf('.') != -1) {
	        if(fileName.endsWith(".pvr")) {
            	textureType = Texture.PVR;
            }
		    
			inputStream = GameEngine.sharedEngine().openResource(fileName);					
		} else {
			// Without a dot, candidates are tried in order .pvr, .png, .jpg and the first that
			// opens wins, e.g. "hero" tries "hero.pvr" and then "hero.png".
			if (inputStream == null) {
				fileName = baseName + ".pvr";
				inputStream = GameEngine.sharedEngine().openResource(fileName);
				if (inputStream != null) {
					textureType = Texture.PVR;
					
				}
			}
			
			if (inputStream == null) {
				fileName = baseName + ".png";
				inputStream = GameEngine.sharedEngine().openResource(fileName);	
			}
	
			if (inputStream == null) {
				fileName = baseName + ".jpg";
				inputStream = GameEngine.sharedEngine().openResource(fileName);				
			}			
		}
		
		// If no candidate opens, the null stream sets the static size to 0 x 0.
		updateFromStream(inputStream, textureType);
	}
	
	/**
	 * Crea una textura cargando su contenido de un fichero
	 * @param fileName
	 */
	public static void createFromFile(String fileName)
	{
		InputStream inputStream = null;
        int textureType = Texture.BMP;
        String baseName = fileName;
        
		if(fileName.indexOf('.') != -1) {
	        if(fileName.endsWith(".pvr")) {
            	textureType = Texture.PVR;
            }
		    
			inputStream = GameEngine.sharedEngine().openResource(fileName);					
		} else {
			if (inputStream == null) {
				fileName = baseName + ".pvr";
				inputStream = GameEngine.sharedEngine().openResource(fileName);
				if (inputStream != null) {
					textureType = Texture.PVR;
					
				}
			}
			
			if (inputStream == null) {
				fileName = baseName + ".png";
				inputStream = GameEngine.sharedEngine().openResource(fileName);	
			}
	
			if (inputStream == null) {
				fileName = baseName + ".jpg";
				inputStream = GameEngine.sharedEngine().openResource(fileName);				
			}			
		}
		
		// If no candidate opens, uploadFromStream does nothing and the static size keeps its
		// previous value.
		uploadFromStream(inputStream, textureType);
	}
	
	/**
	 * Carga una textura rellenándola con datos.
	 * @param stream Stream desde donde leer la textura
	 * @param type Tipo de la textura
	 */
	public static void uploadFromStream(final InputStream stream, final int type)
	{
		if(stream != null) {
			if (type == BMP) {				
				BitmapFactory.Options o = new BitmapFactory.Options();
				// Keeps the bitmap at its stored pixel size instead of scaling it to the screen
				// density, so the reported size matches the file.
				o.inScaled = false;
				
				Bitmap bmp = BitmapFactory.decodeStream(stream, null, o);
				try {
					stream.close();
				} catch (IOException e) { }
					
				uploadFromBitmap(bmp);
			}
			else {
				// A PVR stream is only closed here; nothing is uploaded.
				try {
					stream.close();
				} catch (IOException e) { }
			}
		}
	}

	/**
	 * Actualiza el contenido del pixel bufer con el contenido del stream
	 * @param stream Stream desde donde leer la textura
	 * @param type Tipo de la textura
	 */
	public static void updateFromStream(InputStream stream, int type)
	{		
		if (stream == null) {
			// A missing stream reports a size of 0 x 0 and touches no texture.
			flamebitTextureWidth = flamebitTextureHeight = 0;
			return;
		}
		else if (type == BMP) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inScaled = false;
			
			Bitmap bmp = BitmapFactory.decodeStream(stream, null, o);
			try { stream.close(); }
			catch (IOException e) { }
			
			// texSubImage2D writes at offset 0,0 into the texture already allocated, so the bitmap
			// must fit within it.
			updateFromBitmap(bmp);
		}
		else {
			try { stream.close(); }
			catch (IOException e) { }
		}
	}
		
	/**
	 * Carga una textura a partir de un stream.
	 * @param stream Stream desde donde leer la textura
	 * @param type Tipo de la textura
	 * @return los bytes de datos.
	 */
	public static byte[] createFromStream(final InputStream stream, final int type)
	{
		byte[] bytes = null;
		
		if(stream != null) {
			if (type == BMP) {				
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inScaled = false;
				
				Bitmap bmp = BitmapFactory.decodeStream(stream, null, o);	
				try { stream.close(); } catch (IOException e) { }
					bytes = createFromBitmap(bmp);
			}
			else {
				// createFromPVR closes its DataInputStream, which also closes this stream; the
				// second close has no further effect.
				bytes = createFromPVR(stream);
				try { stream.close(); }
					catch (IOException e) { }				
			}
		}
		return bytes;
	}

	/**
	 * Carga una textura a partir de un bitmap.
	 * @param bmp Bitmap de donde cargar
	 */
	public static byte[] createFromBitmap(Bitmap bmp)
	{
		final int w = bmp.getWidth();
		final int h = bmp.getHeight();
		
		flamebitTextureWidth = w;
		flamebitTextureHeight = h;
		
		// Assumes 4 bytes per pixel, e.g. 64 x 32 gives 8192 bytes; copyPixelsToBuffer throws if
		// the buffer is smaller than the bitmap's pixel data.
		ByteBuffer bb = ByteBuffer.allocate(w*h*4);
		bmp.copyPixelsToBuffer(bb);
		// array() returns the whole backing array regardless of position.
		bb.position(0);
		
		return bb.array();
	}

	/**
	 * Cargar una textura a partir de un bitmap.
	 * @param bmp Bitmap de donde cargar
	 */
	public static void uploadFromBitmap(final Bitmap bmp)
	{
		final int w = bmp.getWidth();
		final int h = bmp.getHeight();		
		flamebitTextureWidth = w;
		flamebitTextureHeight = h;
		// Uploads mip level 0 into the texture bound to GL_TEXTURE_2D, so it must run on the
		// thread that owns the GL context, with the target texture bound.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
	}
	
	/**
	 * Actualiza el pixel bufer con el contenido de un bitmap.
	 * @param bmp Bitmap de donde cargar
	 */
	public static void updateFromBitmap(Bitmap bmp)
	{
		// A null bitmap, as BitmapFactory returns when decoding fails, only zeroes the reported
		// size.
		if (bmp == null) {
			flamebitTextureWidth = flamebitTextureHeight = 0;
		}
		else {
			final int w = bmp.getWidth();
			final int h = bmp.getHeight();		
			flamebitTextureWidth = w;
			flamebitTextureHeight = h;
			GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bmp);
		}
	}
	
	/* Detalles de las formats de textura comprimida PVR para OpenGL ES */
	static public final int GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG 		= 0x8C00;
	static public final int GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG 		= 0x8C01;
	static public final int GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG 	= 0x8C02;
	static public final int GL_COMPRESSED_RGBA_PVRTC_2BPPV1_IMG 	= 0x8C03;

	/* Pixel types */
	static public final int OGL_RGBA_4444	= 0x10;
	static public final int OGL_RGBA_5551	= 0x11;
	static public final int OGL_RGBA_8888	= 0x12;
	static public final int OGL_RGB_565		= 0x13;
	static public final int OGL_RGB_555		= 0x14;
	static public final int OGL_RGB_888		= 0x15;
	static public final int OGL_I_8			= 0x16;
	static public final int OGL_AI_88		= 0x17;
	static public final int OGL_PVRTC2		= 0x18;
	static public final int OGL_PVRTC4		= 0x19;
	static public final int OGL_BGRA_8888	= 0x1A;

	/**
	 * Masks the low byte of dwpfFlags, which selects the pixel type; every value currently takes
	 * the same path.
	 */
	static public final int PVRTEX_PIXELTYPE		= 0xff;

	/**
	 * Carga una textura PVR.
	 * 
	 * @param stream Stream desde donde cargar
	 */
	public static byte[] createFromPVR(final InputStream stream)
	{
		byte[] dataPVR = null;
		DataInputStream sr = new DataInputStream(stream);
				
		// The header consumes the first 52 bytes, so the stream is left at the start of the
		// texture data.
		PVR_Texture_Header header = new PVR_Texture_Header(sr);
		
		final int tWidth = header.dwWidth;
		final int tHeight = header.dwHeight;
		
		// The size comes from the header alone and is set before any pixel data is read.
		flamebitTextureWidth = tWidth;
		flamebitTextureHeight = tHeight;
		
		final boolean alphaOnMask = (header.dwAlphaBitMask == 0x01);
		

		switch (header.dwpfFlags & PVRTEX_PIXELTYPE) {
			default :
				// The buffer size comes straight from the header; a negative value throws
				// NegativeArraySizeException.
				dataPVR = new byte[header.dwTextureDataSize];				
				int bytes;
				
			try {	
				// read may return fewer bytes than asked, so it loops until dwTextureDataSize
				// bytes arrive or the stream ends; bytes past an early end stay 0.
				for(int ntotal = 0; ntotal < header.dwTextureDataSize; ntotal += bytes) {
					bytes = sr.read(dataPVR, ntotal, dataPVR.length-ntotal);
					if(bytes == -1) {
						break;
					}
	            }
				sr.close();
			} catch (IOException e) {
				// After an IOException the partly filled array is still returned.
				Log.e("TEXTURE", "Error cargando PVR",e);
			}
		}
		
		return dataPVR;
	}

	/**
	 * Identificador de textura.
	 */
	int name;

	/**
	 * Nombre del fichero asociado.
	 */
	String fileName;

	/**
	 * Número de referencias a esta textura.
	 */
	int retainCount;


	/**
	 * Clave de la textura.
	 */
	String key;

	/**
	 * Ancho de la textura
	 */
	int width;

	/**
	 * Alto de la textura
	 */
	int height;

	/**
	 * Textura origen si la textura actual es un objeto de atlas, si no vale null.
	 * También vale nulo cuando la textura y el objeto de atlas son el mismo objeto.
	 */
	Texture sourceTexture;
	
	/**
	 * Posición horizontal de la textura en el atlas.
	 */
	int sourceX;
	
	/**
	 * Posición vertical de la textura en el atlas.
	 */
	int sourceY;
	
	/**
	 * Crea una textura con los datos especificados en una textura de atlas.
	 * @param fileName Nombre del fichero de imagen asociado
	 * @param texture Textura que forma parte de un atlas
	 * @param x Posición horizontal
	 * @param y Posición vertical
	 * @param width Ancho de la textura
	 * @param height Alto de la textura
	 */
	public void createFromTexture(String fileName, Texture texture, int x, int y, int width, int height)
	{
		// A sub-texture shares the atlas's GL name and uses the file name as its key.
		key = this.fileName = fileName;
		name = texture.name;
		sourceTexture = texture;
		sourceX = x;
		sourceY = y;
		this.width = width;
		this.height = height;
	}
											
	/**
	 * Devuelve el nombre de la textura.
	 * @return Nombre de la textura
	 */
	public final int getName()
	{
		// For a sub-texture the atlas name is read on each call, so it follows the atlas if that
		// name changes.
		return (sourceTexture == null) ? name : sourceTexture.name;
	}

	/**
	 * Devuelve la clave de la textura.
	 * @return Clave de la textura
	 */
	public final String getKey()
	{
		return key;
	}
	/**
	 * Devuelve el ancho de la textura.
	 * @return Ancho de la textura
	 */
	public final int getWidth()
	{
		return width;
	}
	
	/**
	 * Devuelve el alto de la textura.
	 * @return Alto de la textura
	 */
	public final int getHeight()
	{
		return height;
	}
	 
	/**
	 * Indica si la textura forma parte de un atlas.
	 * @return true si tiene textura origen
	 */
	public final boolean isSubTexture()
	{
		return sourceTexture != null;
	}
	
	/**
	 * Convierte una posición en la textura en una posición en el atlas en coordenada x.
	 * @param x Coordenada x de la subtexture
	 * @return Posición horizontal
	 */
	public final int U(int x)
	{
		// Adds the atlas offset only for sub-textures, e.g. sourceX 64 and x 10 give 74.
		if (sourceTexture != null) {
			x += sourceX;
		}
		return x;
	}

	/**
	 * Convierte una posición en la textura en una posición en el atlas en coordenada y.
	 * @param y Coordenada y de la subtexture
	 * @return Posición vertical
	 */
	public final int V(int y)
	{
		if (sourceTexture != null) {
			y += sourceY;
		}
		return y;
	}
	
	/**
	 * Convierte una posición en la textura en una coordenada de textura en coordenada u.
	 * @param x Posición x de la textura, en píxeles
	 * @return Posición horizontal, en unidades de textura
	 */
	public final float nU(int x)
	{
		// Normalises against the atlas width, e.g. sourceX 64, x 32 and atlas width 256 give
		// 0.375; a width of 0 gives Infinity or NaN.
		return (sourceTexture == null) ? (float)x / width : (float)(sourceX + x) / sourceTexture.width;
	}

	/**
	 * Convierte una posición en la textura en una coordenada de textura en coordenada v.
	 * @param y Posición y de la textura, en píxeles
	 * @return Posición vertical, en unidades de textura
	 */
	public final float nV(int y)
	{
		return (sourceTexture == null) ? (float)y / height : (float)(sourceY + y) / sourceTexture.height;
	}

	@Override
	public void reloadGLObject()
	{
		if (fileName != null)
		{
		}
	}
}
