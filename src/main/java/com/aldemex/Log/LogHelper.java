/*
 * Static wrappers write info, debug and error messages to Android's log under one shared tag.
 */
package com.aldemex.Log;

import android.util.Log;

public class LogHelper {
	
	static String theTag = "CWLH";
	
	/**
	 * Affects every later log call from any caller.
	 */
	public final static void setTag ( String tag )
	{
		theTag = tag;
	}
	
	public final static void logi(String message)
	{
		Log.i(theTag, message);
	}
	
	public final static void logd(String message)
	{
		Log.d(theTag, message);
	}
	
	public final static void loge(String message)
	{
		Log.e(theTag, message);
	}

}
