/*
 * Loads a JSON configuration file through the context's file utils and hands each top-level key,
 * with its object value, to the subclass's parseConfigurationParameter. Newlines and tabs are
 * stripped before parsing. A missing file does nothing. A parse error, or a top-level value that
 * is not an object, prints the text and stack trace and skips the remaining keys; keys already
 * handled stay applied.
 */
package com.aldemex.communications.apps.config;

import com.aldemex.communications.context.CommunicationsContext;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Manages remote configuration
 * 
 *
 */
public abstract class BaseRemoteConfigurationUtil {

	CommunicationsContext _ctx;

	public BaseRemoteConfigurationUtil(CommunicationsContext ctx) {
		_ctx = ctx;
	}

	/**
	 * Loads a configuration from a file (json file)
	 * 
	 * @param fname
	 */
	public void loadConfigurationFromFile(String fname) {
		String str = _ctx.getFileUtils().getStringFileContents(fname);
		if (str != null) {
			str = str.replace("\n", "").replace("\t", "");

			try {
				JSONObject jObject = new JSONObject(str);
				Iterator<?> keys = jObject.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					JSONObject paramObj = jObject.getJSONObject(key);
					parseConfigurationParameter(key, paramObj);
				}
			} catch (JSONException ex) {
				System.out.println(str);
				ex.printStackTrace();
			}

		}
	}
	
	protected abstract void parseConfigurationParameter(String name, JSONObject paramObj);
}
