/*
 * Loads localized strings from a JSON file into a key-to-text table, choosing for each entry the
 * context's language, then the default language. Lookups never return null. Each load first
 * empties the table, so only the last file loaded is present.
 */
package com.aldemex.communications.i18n;

import com.aldemex.communications.context.CommunicationsContext;
import com.aldemex.communications.file.FileUtils;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteI18nStringManager {
	CommunicationsContext _ctx;
	protected String _defaultLanguage;
	/**
	 * Values are never null: a missing translation is stored as "".
	 */
	protected Hashtable<String,String> _strings;
		
	public RemoteI18nStringManager (String defaultLanguage, CommunicationsContext vCtx)
	{
		_ctx = vCtx;
		_defaultLanguage = defaultLanguage;
		_strings = new Hashtable <String, String>();
	}
	
	public boolean isSetMessage (String key)
	{
		String value = _strings.get(key);
		
		return value!=null;
	}
	
	/**
	 * An unknown key and a key stored as "" both yield ""; isSetMessage tells them apart.
	 */
	public String getMessage(String key)
	{
		String result = _strings.get(key);
		
		if (result==null) result = "";
		return  result;				
	}
	
	public void setMessage(String key, String value)
	{
		_strings.put(key, value);
	}
	
	/**
	 * Load strings from a file.
	 * 
	 * It will expect that file is a JSON array, 
	 * which is wrapped into a structure like that:
	 * 
	 * {
	 * 	"data":[
	 * 		{"name":"CMD1", strings:{"en":"String A1", "es":"String B1"}},
	 * 		{"name":"CMD2", strings:{"en":"String A2", "es":"String B2"}},
	 * 		{"name":"CMD3", strings:{"en":"String A3", "es":"String B3"}} 		
	 * 	]
	 * }
	 * 
	 * @param fileName
	 */
	public void loadMessagesFromFile (String fileName)
	{
		FileUtils fUtils = _ctx.getFileUtils();
		// Cleared first, so a missing file leaves the table empty, and a JSON error keeps only the
		// entries read before it.
		_strings.clear();
		
		if (fUtils.existsFile(fileName))
		{
			String fileContents = fUtils.getStringFileContentsUTF8(fileName);
			
			if (fileContents!=null && fileContents.length() > 0 )

			{
				// Wrap to create JSON structure.
				fileContents = "{\"data\":" + fileContents + "}";
				try
				{
					JSONObject jObject = new JSONObject (fileContents);
					if (jObject.has("data"))
					{
						JSONArray jArray = jObject.getJSONArray("data");
						if (jArray.length() > 0) 
						{
							for (int i=0;i < jArray.length() ;i ++)
							{
								JSONObject entry = jArray.getJSONObject(i);
								String key = entry.getString("name");
								String value = "";
								// With context language "fr" and default "en", strings {"en":"Hi"}
								// give "Hi"; strings {"de":"Hallo"} give "".
								if (entry.getJSONObject("strings").has(_ctx.getLanguage()))
								{
									value = entry.getJSONObject("strings").getString(_ctx.getLanguage());
								}
								else
								{
									if (entry.getJSONObject("strings").has(_defaultLanguage))
									{
										value = entry.getJSONObject("strings").getString(_defaultLanguage);
									}
								}

								setMessage (key, value);
							}							
						}
					}
				}
				catch (Exception e) {
					// An entry lacking "name" or "strings" throws and stops the loop; later
					// entries are not loaded.
					e.printStackTrace();
				}
			}
		}
	}
}
