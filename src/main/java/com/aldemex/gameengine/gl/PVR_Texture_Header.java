package com.aldemex.gameengine.gl;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Cabecera de PVR
 *
 */

class PVR_Texture_Header
{
	int dwHeaderSize;			/* size of the structure */
	int dwHeight;				/* height of surface to be created */
	int dwWidth;				/* width of input surface */
	int dwMipMapCount;			/* number of mip-map levels requested */
	int dwpfFlags;				/* pixel format flags */
	int dwTextureDataSize;		/* Total size in bytes */
	int dwBitCount;				/* number of bits per pixel  */
	int dwRBitMask;				/* mask for red bit */
	int dwGBitMask;				/* mask for green bits */
	int dwBBitMask;				/* mask for blue bits */
	int dwAlphaBitMask;			/* mask for alpha channel */
	int dwPVR;					/* magic number identifying pvr file */
	int dwNumSurfs;				/* the number of surfaces present in the pvr */

	/**
	 * Reads thirteen 32-bit fields in declaration order, four bytes each, so the field order must
	 * match the file layout exactly (52 bytes in all).
	 */
	public PVR_Texture_Header(DataInputStream sr)
	{
		try
		{
			// DataInputStream reads big-endian, so reverseBytes turns each field back into the
			// little-endian value stored in the file.
			dwHeaderSize		= Integer.reverseBytes(sr.readInt());
			dwHeight			= Integer.reverseBytes(sr.readInt());
			dwWidth			 	= Integer.reverseBytes(sr.readInt());
			dwMipMapCount		= Integer.reverseBytes(sr.readInt());
			dwpfFlags			= Integer.reverseBytes(sr.readInt());
			dwTextureDataSize	= Integer.reverseBytes(sr.readInt());
			dwBitCount		 	= Integer.reverseBytes(sr.readInt());
			dwRBitMask		 	= Integer.reverseBytes(sr.readInt());
			dwGBitMask	 	  	= Integer.reverseBytes(sr.readInt());
			dwBBitMask		 	= Integer.reverseBytes(sr.readInt());
			dwAlphaBitMask		= Integer.reverseBytes(sr.readInt());
			dwPVR				= Integer.reverseBytes(sr.readInt());
			dwNumSurfs 			= Integer.reverseBytes(sr.readInt());
		}
		catch (IOException e)
		{
			// On an IOException the fields not yet read keep their default of 0 and construction
			// still completes.
			Log.e("TEXTURE", "Error en cabecera PVR", e);
		}
	}
}
